/*
 * Converts between permission bitmasks and sets of PermissionFlag, and checks a single flag
 * against the mask of the operator currently signed in.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;

import java.util.EnumSet;
import java.util.Set;

public class OperatorPermission {
    public static EnumSet<PermissionFlag> getPermissionFlags(int permissionValue) {
        EnumSet<PermissionFlag> permissionFlags = EnumSet.noneOf(PermissionFlag.class);
        for (PermissionFlag permFlag : PermissionFlag.values()) {
            // PERMISSION_ALL has value 0, so it is added only for a mask of exactly 0. Other flags
            // need all their bits set; for example, 6 yields PRODUCT_ADD and PRODUCT_EDIT.
            if (permFlag.getValue() == 0 ? permissionValue == 0 : (permFlag.getValue() & permissionValue) == permFlag.getValue()) {
                permissionFlags.add(permFlag);
            }
        }
        return permissionFlags;
    }

    /**
     * PERMISSION_ALL adds nothing to the OR, because its value is 0.
     */
    public static int getPermissionValue(Set<PermissionFlag> permissionFlags) {
        int permissonValue = 0;
        for (PermissionFlag permFlag : permissionFlags){
            permissonValue |= permFlag.getValue();
        }
        return permissonValue;
    }

    /**
     * Returns false when nobody is signed in. A mask of 0 grants every flag and a mask of 1 grants
     * none; otherwise the flag's bit decides. For example, 130 grants CHANGE_BASKET_PRICE (128)
     * but not PRODUCT_EDIT (4).
     */
    public static boolean hasPermission(PermissionFlag permissionFlag){
        Operator currentOperator = Manager.getManager().getCurrentOperator();
        if(currentOperator == null)
            return false;
        int permFlagValue = permissionFlag.getValue();
        return currentOperator.getPermmisions().equals(PermissionFlag.PERMISSION_ALL.getValue()) ||
                !currentOperator.getPermmisions().equals(PermissionFlag.PERMISSION_NONE.getValue()) &&
                        (currentOperator.getPermmisions() & permFlagValue) == permFlagValue;
    }
}
