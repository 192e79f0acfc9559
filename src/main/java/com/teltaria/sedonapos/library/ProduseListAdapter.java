/*
 * Supplies the product rows or grid cells of a catalog view. Each one shows the quantity already
 * in the current receipt, the optional remaining stock, the name, the price and a details button
 * that opens the product editor. The product list is replaced only through the filter:
 * performFiltering builds a list from one department or from a text search over chosen fields, and
 * publishResults swaps it in and refreshes the view. getView reuses inflated views through a
 * ViewHolder kept as the view's tag. It greys names of products that are inactive, not for sale,
 * in an inactive department, or out of stock while out-of-stock products are set to be hidden.
 */
package com.teltaria.sedonapos.library;

import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.ProduseEditParent;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.Produs;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ProduseListAdapter extends BaseAdapter implements Filterable {

  /**
   * Display style 0 selects the line layout and any other value a grid layout; it also decides
   * which stock style setting is read in the constructor.
   */
  private int displayStyle;
  /**
   * Used only in grid mode: 0 inflates the normal grid cell, any other value the large one.
   */
  private int gridSize;
  /**
   * 0 or less hides stock; the line view handles values 1 to 3, the grid view 1 and 2.
   */
  private int stockStyle;

  private LayoutInflater mInflater;
  private ArrayList<Produs> produsArrayList;
  private ProduseEditParent produseEditParent;
  /**
   * Reset to false at the start of each filtering run; once true during a text search, the loop
   * drops its lists and the filter returns no values, so publishResults keeps the current list.
   */
  boolean cancelSearch;
  /**
   * Prices with grouping and two decimals, e.g. 1234.5 becomes 1,234.50 in the default locale's
   * separators; df3 prints up to three decimals without trailing zeros, e.g. 2.500 becomes 2.5.
   */
  private final DecimalFormat df2 = new DecimalFormat("#,##0.00");
  private final DecimalFormat df3 = new DecimalFormat("0.###");

  public ProduseListAdapter(ProduseEditParent produseEditParent, int displayStyle, int gridSize) {
    mInflater = LayoutInflater.from(produseEditParent.getActivity());
    produsArrayList = new ArrayList<>();
    this.produseEditParent = produseEditParent;
    this.displayStyle = displayStyle;
    this.gridSize = gridSize;

    Manager manager = Manager.getManager();
    // Read once here, so a changed stock display setting shows only in a newly built adapter.
    stockStyle = displayStyle == 0 ? manager.getStockLineDisplayStyle() : manager.getStockGridDisplayStyle();
  }

  @Override
  public int getCount() {
    return produsArrayList.size();
  }

  @Override
  public Produs getItem(int position) {
    // Positions past the end give null, and getView then returns the view without binding
    // anything.
    if (position >= produsArrayList.size())
      return null;
    else
      return produsArrayList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0; the product a row stands for travels instead through the details
    // button's tag.
    return 0;
  }

  /**
   * Caches a row's child views so recycled rows skip the findViewById lookups.
   */
  private class ViewHolder
  {
    TextView indexTxtView;
    TextView stockAbQtyTxtView;
    TextView stockAbPriceTxtView;
    TextView umTxtView;
    TextView denTxtView;
    TextView pretTxtView;
    ImageView detailsBtn;

    ViewHolder(View convertView) {
      indexTxtView = (TextView) convertView.findViewById(R.id.row_item_count);
      stockAbQtyTxtView = (TextView) convertView.findViewById(R.id.row_item_stock_ab_qty);
      stockAbPriceTxtView = (TextView) convertView.findViewById(R.id.row_item_stock_ab_price);
      umTxtView = (TextView) convertView.findViewById(R.id.row_item_um_name);
      denTxtView = (TextView) convertView.findViewById(R.id.row_item_name);
      pretTxtView = (TextView) convertView.findViewById(R.id.row_item_price);
      detailsBtn = (ImageView) convertView.findViewById(R.id.row_item_details);
      detailsBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The tag is set to the product id on every bind in getView, so a recycled row opens the
          // product it currently shows.
          Integer produsId = (Integer) v.getTag();
          produseEditParent.openEditProduct(produsId);
        }
      });
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A new view is inflated only when there is none to recycle, and its holder is stored as its
    // tag for later reuse.
    if (convertView == null)
    {
      if (displayStyle == 0) {
        convertView = mInflater.inflate(R.layout.activity_products_row, parent, false);
      } else if (gridSize == 0) {
        convertView = mInflater.inflate(R.layout.activity_products_grid_row, parent, false);
      } else {
        convertView = mInflater.inflate(R.layout.activity_products_grid_row_large, parent, false);
      }
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    }
    else
      holder = (ViewHolder)convertView.getTag();

    Produs produs = getItem(position);
    if (produs != null)
    {

      // Sum of this product's lines in the current receipt, used both for the index text and to
      // lower the stock shown.
      BigDecimal quantity = getCurrentQuantity(produs.getId());
      String denumire = produs.getDisplayLine();
      boolean produsValid;

      if (displayStyle == 0) {

        // Stock appears only for non-service products with an administration selected; the number
        // is that administration's stock minus what is already in the receipt, e.g. stock 10 with
        // 2.5 in the receipt shows 7.5.
        if (stockStyle > 0 && !produs.getService()  && Manager.getManager().getCurrentAdministration() != null) {
          String stockAbQtyNum = df3.format(produs.getStocDinGestiuneId(Manager.getManager().getCurrentAdministration().getId()).subtract(quantity));
          switch (stockStyle) {

            case 1:
              holder.stockAbPriceTxtView.setVisibility(View.VISIBLE);
              // The label is prefixed only while the number is under 9 characters, so long numbers
              // still fit the field.
              if (stockAbQtyNum.length() < 9) {
                stockAbQtyNum = produseEditParent.getActivity().getResources().getText(R.string.products_catalog_stock) + " " + stockAbQtyNum;
              }
              holder.stockAbPriceTxtView.setText(stockAbQtyNum);
              break;

            case 2:
              // Style 2 shows the stock as a second line of the name rather than in its own field.
              denumire += "\n" + produseEditParent.getActivity().getResources().getText(R.string.products_catalog_stock) + " " + stockAbQtyNum;
              break;

            case 3:
              // Numbers over 9 characters shrink the index text to 11dp, others use 14dp.
              if (stockAbQtyNum.length() > 9) {
                holder.indexTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
              } else {
                holder.indexTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
              }
              holder.stockAbQtyTxtView.setText(stockAbQtyNum);
              holder.umTxtView.setText(produs.getNumeUnitateMasura());
              holder.stockAbQtyTxtView.setVisibility(View.VISIBLE);
              holder.umTxtView.setVisibility(View.VISIBLE);
              break;
          }
        } else {
          // Hidden rather than removed, so the line layout keeps its spacing.
          holder.stockAbPriceTxtView.setVisibility(View.INVISIBLE);
          holder.stockAbQtyTxtView.setVisibility(View.INVISIBLE);
          holder.umTxtView.setVisibility(View.INVISIBLE);
          // A recycled row may still carry the stock text and the smaller font from a product that
          // showed stock, so style 3 resets both here.
          if (stockStyle == 3) {
            holder.stockAbQtyTxtView.setText("");
            holder.indexTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
          }
        }
        // Shows the receipt quantity, or "+" when the product has no line in the receipt.
        holder.indexTxtView.setText(getQuantityStr(quantity));

      } else {

        String indexTxt = getQuantityStr(quantity);
        // In the grid the index is hidden when the product has no line in the receipt, and shown
        // with its quantity otherwise.
        if (indexTxt.equals("+")) {
          holder.indexTxtView.setText(getCurrentQuantityStr(produs.getId()));
          holder.indexTxtView.setVisibility(View.INVISIBLE);
        } else {
          holder.indexTxtView.setText(indexTxt);
          holder.indexTxtView.setVisibility(View.VISIBLE);
        }

        if (stockStyle > 0 && !produs.getService() && Manager.getManager().getCurrentAdministration() != null) {
          String str = df3.format(produs.getStocDinGestiuneId(Manager.getManager().getCurrentAdministration().getId()).subtract(quantity));
          switch (stockStyle) {
            case 1:
              holder.stockAbQtyTxtView.setVisibility(View.VISIBLE);
              // The grid uses a tighter limit of 8 characters before it drops the label.
              if (str.length() < 8) {
                str = produseEditParent.getActivity().getResources().getText(R.string.products_catalog_stock) + " " + str;
              }
              holder.stockAbQtyTxtView.setText(str);
              break;

            case 2:
              holder.stockAbPriceTxtView.setVisibility(View.VISIBLE);
              if (str.length() < 8) {
                str = produseEditParent.getActivity().getResources().getText(R.string.products_catalog_stock) + " " + str;
              }
              holder.stockAbPriceTxtView.setText(str);
              break;
          }
        } else {
          // GONE, unlike the line view's INVISIBLE, lets the grid cell close up the space.
          holder.stockAbQtyTxtView.setVisibility(View.GONE);
          holder.stockAbPriceTxtView.setVisibility(View.GONE);
        }
      }

      // Without an administration this is true, which also short-circuits the stock lookup below
      // that needs one.
      boolean showOutOfStockProds = Manager.getManager().getCurrentAdministration() != null ? Manager.getManager().getShowOutOfStockProds() : true;
      produsValid = produs.getActive() && produs.getForSale() && produs.getDepartament().getActive() &&
          (showOutOfStockProds
              || produs.getService()
              || produs.getStocDinGestiuneId(Manager.getManager().getCurrentAdministration().getId()).compareTo(BigDecimal.ZERO) > 0
      );

      if (!produsValid) {
        holder.denTxtView.setTextColor(Color.GRAY);
      } else {
        holder.denTxtView.setTextColor(Color.BLACK);

      }
      holder.denTxtView.setText(denumire);

      // The product id in the tag is what the details button's listener opens.
      holder.pretTxtView.setText(df2.format(produs.getPret()));
      holder.detailsBtn.setTag(produs.getId());

    }

    return convertView;
  }

  @Override
  public Filter getFilter() {
    return mFilter;
  }

  // constraint is "1<departmentId>" for a department listing or "2<text>" for a text search
  private Filter mFilter = new Filter() {
    // A null constraint gives null results, which publishResults ignores. Otherwise the list is
    // built from the department or search branch, replaced by the rejected products when empty,
    // optionally sorted, and returned.
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

      ArrayList<Produs> rez = null;
      CharSequence s = null;
      FilterResults results = null;

      if (constraint != null) {

        cancelSearch = false;
        results = new FilterResults();
        rez = new ArrayList<>();
        ArrayList<Produs> invalid = new ArrayList<>();
        boolean showInactiveProds = Manager.getManager().getShowInactiveProds();
        boolean showInactiveDepts = Manager.getManager().getShowInactiveDepts();
        // True when no administration is selected, which keeps every later stock lookup from
        // running without one.
        boolean showOutOfStockProduce = Manager.getManager().getCurrentAdministration() == null || Manager.getManager().getShowOutOfStockProds();
        SparseBooleanArray sba;
        String[] terms = null;

        if (constraint.charAt(0) == '1') {
          sba = null;
          // Looks up the department by the number after the leading '1'; text that is not a number
          // makes Integer.valueOf throw.
          Department departament = Manager.getManager().getDb().getDepartments(!Manager.getManager().getShowInactiveDepts()).get(Integer.valueOf(constraint.subSequence(1, constraint.length()).toString()));
          if (departament != null) {
            // When nothing has to be hidden, the department's own product list is used as is,
            // without a copy.
            if (showOutOfStockProduce && (showInactiveProds || departament.getHasInactiveProducts()==false) && (showInactiveDepts || departament.getActive())){
              rez = departament.getProduse();
            } else {
              // Out-of-stock non-service products are dropped entirely; of the rest, inactive or
              // not-for-sale products go to the rejected list unless inactive products are shown.
              for (Produs p : departament.getProduse()) {
                if (showOutOfStockProduce || p.getService() || p.getStocDinGestiuneId(Manager.getManager().getCurrentAdministration().getId()).compareTo(BigDecimal.ZERO) > 0) {
                  if (showInactiveProds || p.getActive() && p.getForSale()) {
                    rez.add(p);
                  } else {
                    invalid.add(p);
                  }
                }
              }
            }
          }
        } else if (constraint.charAt(0) == '2') {
          s = constraint.subSequence(1, constraint.length());
          // Splits on runs of whitespace, commas and semicolons, e.g. "2milk, 1l" gives the terms
          // "milk" and "1l".
          terms = s.toString().split("[\\s,;]+");

          // Keys are the field ids to search; a true value asks for the whole search text to equal
          // the field ignoring case, a false value asks for the field to contain the current term.
          sba = Manager.getManager().getProductSearchOptions();
          boolean found;

          for (Produs p : Manager.getManager().getDb().getProducts().values()) {
            if (cancelSearch) {
              rez = null;
              invalid = null;
              break;
            }
            found = false;
            // every term must match at least one of the selected search fields
            for (int i = 0; i < terms.length && !cancelSearch; i++) {
              found = false;
              for (int j = 0; j < sba.size() && !cancelSearch; j++) {
                String val = p.getValueField(sba.keyAt(j));
                if (sba.valueAt(j)) {
                  // Exact fields compare the whole text after the prefix, not the single term, so
                  // with several terms they match only a field that equals the full text.
                  if (val != null && val.equalsIgnoreCase(s.toString())) {
                    found = true;
                    break;
                  }
                } else if (UserFunctions.containsIgnoreCase(val, terms[i])) {
                  found = true;
                  break;
                }
              }
              if (!found) {
                break;
              }
            }

            if (found) {
              // Passes when both inactive products and departments are shown, when inactive
              // products are shown and the department is active, when an active for-sale product's
              // department is active or inactive departments are shown, or when inactive
              // departments are shown and both the department and the product are not valid.
              if ((showInactiveProds && showInactiveDepts) || (showInactiveProds && p.getDepartament().getActive())
                  || ((showInactiveDepts || p.getDepartament().getActive()) && p.getActive() && p.getForSale())
                  || (showInactiveDepts && p.getDepartament().getActive() == false && (!p.getActive() || !p.getForSale()))) {

                // Products that match but fail the visibility or stock checks are kept as rejected
                // for the greyed fallback.
                if (showOutOfStockProduce || p.getService() || p.getStocDinGestiuneId(Manager.getManager().getCurrentAdministration().getId()).compareTo(BigDecimal.ZERO) > 0) {
                  rez.add(p);
                } else {
                  invalid.add(p);
                }
              } else {
                invalid.add(p);
              }
            }
          }
        } else {
          sba = null;
          s = null;
        }
        if (rez != null) {
          // An empty result falls back to the rejected products, which getView greys out; this
          // happens for every text search and, for a department, only when inactive products are
          // shown.
          if (rez.size() < 1 && (showInactiveProds || constraint.charAt(0) == '2')) {  //show invalid as greyed list
            rez = invalid;
          }
        }

        // Sorts by where each term first appears in the first non-exact search field. Terms are
        // applied from last to first and Collections.sort is stable, so the first term decides the
        // order and later terms break ties. For "ap", "apple" (index 0) comes before "grape"
        // (index 2), and products lacking the field or the term (-1) come first.
        if (s != null && Manager.getManager().getProdusSearchSortPosition()) {
          final Locale ENGLISH = Locale.US;
          int i;
          for (i=0; i<sba.size(); i++)
            if (!sba.valueAt(i))
              break;

          if (i<sba.size())
          {
            final int fieldId = sba.keyAt(i);
            for (i=terms.length-1; i>-1 && !cancelSearch; i--)
            {
              final String word = terms[i].toLowerCase(ENGLISH);
              Collections.sort(rez, new Comparator<Produs>() {
                @Override
                public int compare(Produs p1, Produs p2) {
                  String v1 = p1.getValueField(fieldId);
                  String v2 = p2.getValueField(fieldId);
                  return Integer.compare(v1 == null ? -1 : v1.toLowerCase(ENGLISH).indexOf(word), v2 == null ? -1 : v2.toLowerCase(ENGLISH).indexOf(word));
                }
              });
            }
          }
        }

        results.values = rez;
        results.count = (rez != null) ? rez.size() : 0;

      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Null results, from a null constraint or a cancelled search, leave the current list and
      // view untouched.
      if ((results != null) && (results.values != null)) {
        produsArrayList = ( ArrayList<Produs>) results.values;
        notifyDataSetChanged();
      }
    }

  };


  /**
   * Adds the quantities of all receipt lines for the product, rounding to three decimals half-up
   * after each addition; with no matching line the result is a zero of scale 0.
   */
  private BigDecimal getCurrentQuantity(int produsid) {
    BigDecimal qty = new BigDecimal(0);
    ArrayList<BonProdus> listaProduse = Manager.getManager().getCurrentBasket().getCurrentBon().getProduse();
    for (BonProdus crtprod : listaProduse) {
      if (crtprod.getId_produs() == produsid) {
        qty = qty.add(crtprod.getCantitate()).setScale(3, BigDecimal.ROUND_HALF_UP);
      }
    }
    return qty;
  }

  private String getQuantityStr(BigDecimal quantity) {
    // BigDecimal.equals also compares scale, so only the unsummed zero from getCurrentQuantity
    // gives "+"; lines that add up to 0.000 print as "0".
    if (quantity.equals(BigDecimal.ZERO)) {
      return "+";
    }
    return df3.format(quantity);
  }

  private String getCurrentQuantityStr(int produsid) {
    return getQuantityStr(getCurrentQuantity(produsid));
  }



}
