/*
 * Common view of the DOC_* document types, so code can read id, number, date, client, gestiune,
 * pos and total without knowing the concrete class.
 */
package com.teltaria.sedonapos.pojos;

import java.math.BigDecimal;
import java.util.Date;

public interface Document {
	public static final int DOC_FACTURA = 1, DOC_CHITANTA= 2,  DOC_BON = 3, DOC_COMANDA = 4, DOC_AVIZ = 5;

	public Integer getId();
	public Integer getNumar();
	public Date getData();
	public Client getClient();
	public Gestiune getGestiune();
	public Pos getPos();
	public BigDecimal getTotal();
	
	public int getDocumentType();
}
