/*
 * Holds one operator's fields, a permission bitmask and the list of Gestiune objects it may use,
 * filled from a row of strings by updateValues. When the permissions change for the operator who
 * is currently signed in, the change is passed on to the current basket through the Manager
 * singleton.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;

import java.util.ArrayList;

public class Operator {
	private Integer id;
	private String nume;
	private String cnp;
	private String ci;
	private String auto;
	private String obs1;
	private String obs2;
	private String obs3;
	private String obs4;
	private String obs5;
	private String parola;
	private Integer permmisions;
	private Boolean active;
	private Boolean synced;
	private Boolean editable;
	private ArrayList<Gestiune> gestiuni;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getNume() {
		return nume;
	}

	public void setNume(String nume) {
		this.nume = nume;
	}

	public String getCnp() {
		return cnp;
	}

	public void setCnp(String cnp) {
		this.cnp = cnp;
	}

	public String getCi() {
		return ci;
	}

	public void setCi(String ci) {
		this.ci = ci;
	}

	public String getAuto() {
		return auto;
	}

	public void setAuto(String auto) {
		this.auto = auto;
	}

	public String getObs1() {
		return obs1;
	}

	public void setObs1(String obs1) {
		this.obs1 = obs1;
	}

	public String getObs2() {
		return obs2;
	}

	public void setObs2(String obs2) {
		this.obs2 = obs2;
	}

	public String getObs3() {
		return obs3;
	}

	public void setObs3(String obs3) {
		this.obs3 = obs3;
	}

	public String getParola() {
		return parola;
	}

	public void setParola(String parola) {
		this.parola = parola;
	}

	public Boolean getSynced() {
		return synced;
	}

	public void setSynced(Boolean synced) {
		this.synced = synced;
	}

	public Boolean getEditable() {
		return editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getObs4() {
		return obs4;
	}

	public void setObs4(String obs4) {
		this.obs4 = obs4;
	}

	public String getObs5() {
		return obs5;
	}

	public void setObs5(String obs5) {
		this.obs5 = obs5;
	}

	/**
	 * A missing value reads as 0, which OperatorPermission.hasPermission treats as PERMISSION_ALL.
	 */
	public Integer getPermmisions() {
		return permmisions == null ? 0 :  permmisions;
	}

	public void setPermmision(Integer permmisions) {
		this.permmisions = permmisions;
		// This runs on every call, including calls from updateValues. Because updateValues sets id
		// first, the check compares the new id.
		if (Manager.getManager().getCurrentBasket() != null && Manager.getManager().getCurrentOperatorId() == id) {
			Manager.getManager().getCurrentBasket().notifyProductPermissionChange();
		}
	}

	public ArrayList<Gestiune> getGestiuniPermise() {
		if (gestiuni == null) {
			gestiuni = new ArrayList<Gestiune>();
		}
		return gestiuni;
	}

	/**
	 * An empty list means no restriction, so any Gestiune passes; otherwise the Gestiune must be
	 * in the list.
	 */
	public boolean hasPermissionForAdministration(Gestiune gestiune) {
		return getGestiuniPermise().size() == 0 || gestiuni.contains(gestiune);
	}

	/**
	 * Expects at least 15 values in a fixed column order, with obs4 and obs5 last. Columns 9 to 12
	 * must parse as integers, or Integer.valueOf throws NumberFormatException. Any nonzero flag,
	 * such as 2, reads as true.
	 */
	public void updateValues(String[] values) {
		setId(Integer.valueOf(values[0]));
		setNume(values[1]);
		setParola(values[2]);
		setCnp(values[3]);
		setCi(values[4]);
		setAuto(values[5]);
		setObs1(values[6]);
		setObs2(values[7]);
		setObs3(values[8]);
		setPermmision(Integer.valueOf(values[9]));
		setSynced(Integer.valueOf(values[10]) == 0 ? false : true);
		setEditable(Integer.valueOf(values[11]) == 0 ? false : true);
		setActive(Integer.valueOf(values[12]) == 0 ? false : true);
		setObs4(values[13]);
		setObs5(values[14]);
	}
}
