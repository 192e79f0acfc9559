/*
 * Lists operator permissions as bit values. Each flag from 2 upward takes its own bit, so flags
 * combine by OR, while hasPermission reads the whole mask values 0 and 1 as all and none.
 */
package com.teltaria.sedonapos.pojos;

public enum  PermissionFlag {
    PERMISSION_ALL(0),
    PERMISSION_NONE(1),
    PERMISSION_PRODUCT_ADD(2),
    PERMISSION_PRODUCT_EDIT(4),
    PERMISSION_PRODUCT_DELETE(8),
    PERMISSION_CLIENT_ADD(16),
    PERMISSION_CLIENT_EDIT(32),
    PERMISSION_CLIENT_DELETE(64),
    PERMISSION_CHANGE_BASKET_PRICE(128),
    PERMISSION_DEPARTMENT_ADD(256),
    PERMISSION_DEPARTMENT_EDIT(512),
    PERMISSION_DEPARTMENT_DELETE(1024),
    PERMISSION_NEGATIVE_STOCK_SALE(2048);

    private final int permissionFlagValue;

    PermissionFlag(int permfFlagValue) {
        this.permissionFlagValue = permfFlagValue;
    }

    public int getValue(){
        return permissionFlagValue;
    }
}
