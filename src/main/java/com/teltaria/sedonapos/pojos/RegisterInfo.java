/*
 * Carries registration data as public, mutable fields with no behaviour: company details, three
 * free-text observations, operator details, and an email with two password fields. Every field
 * starts null, including company_capsoc, the only field that is not a String.
 */
package com.teltaria.sedonapos.pojos;

import java.math.BigDecimal;

public class RegisterInfo {
    public String company_nume;
    public String company_cui;
    public String company_regcom;
    public String company_adresa;
    public String company_judet;
    public String company_telefon;
    public String company_cont;
    public String company_banca;
    public String company_alte1;
    public String company_alte2;
    public String company_alte3;
    public BigDecimal company_capsoc;
    public String obs;
    public String obs2;
    public String obs3;
    public String operator_nume;
    public String operator_pin;
    public String operator_auto;
    public String operator_cnp;
    public String operator_ci;
    public String operator_obs1;
    public String operator_obs2;
    public String operator_obs3;
    public String operator_obs4;
    public String operator_obs5;
    public String email;
    public String parola;
    public String parola2;
}
