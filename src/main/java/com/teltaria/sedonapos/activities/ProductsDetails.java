/*
 * Shows one point-of-sale product for viewing or editing and writes it back on save. onCreate
 * loads the Produs by the "productId" extra, or makes an empty one when that id is 0, and fills
 * text fields and spinners from it. The department and measure-unit spinners are backed by
 * HashList instances, which the add and long-click dialogs can extend or change; afterwards the
 * adapters are notified and RESULT_OK is set. The price and VAT fields share an InputFilter that
 * maps '.' or ',' to the locale decimal separator, and both are reformatted to two decimals when
 * they lose focus. saveProduct runs only from the header button, which is wired only for operators
 * with product-edit permission; it validates the form, copies it into the Produs, saves through
 * the database and closes the screen.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.ProductsCatalog;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.Gestiune;
import com.teltaria.sedonapos.pojos.OperatorPermission;
import com.teltaria.sedonapos.pojos.PermissionFlag;
import com.teltaria.sedonapos.pojos.Produs;
import com.teltaria.sedonapos.pojos.UnitateMasura;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity holding the product being edited plus one view field per form control, so saveProduct
 * can read them all back after onCreate has wired them.
 */
public class ProductsDetails extends Activity 
{
    /**
     * Either a fresh Produs (productId extra 0) or the instance taken from the database's product
     * map, so edits are applied to that shared object.
     */
    private Produs currentProdus;

    /**
     * Money format with grouping and exactly two decimals, used for price and VAT; onCreate turns
     * on BigDecimal parsing so the casts after f.parse hold, for example 1234.5 shows as
     * "1,234.50" where the grouping separator is a comma.
     */
    private final DecimalFormat f = new DecimalFormat("#,##0.00");
    /**
     * Quantity format for the stock field: up to three decimals and no trailing zeros, so 2.500
     * shows as "2.5" and 3 as "3".
     */
    private final DecimalFormat fCant = new DecimalFormat("#,##0.###");

    private EditText nameText;
    private int selectedDepImg;
    private Spinner departmentSpinner;
    private EditText descText;
    private EditText pretText;
    private EditText stocText;
    private EditText vatText;
    private Spinner umSpinner;
    private EditText codeText;
    private EditText pluCodeText;
    private EditText internalCodeText;
    private EditText colorText;
    private EditText measureText;
    private EditText compText;
    private EditText cf1Text;
    private EditText cf2Text;
    private EditText cf3Text;
    private EditText cf4Text;
    private EditText cf5Text;

    private Spinner activeSpinner;
    private Spinner forSaleSpinner;
    private Spinner serviceSpinner;
    private Spinner askQuantitySpinner;
    private Spinner askPriceSpinner;
    private Spinner useScaleSpinner;

    /**
     * Lists behind the department and measure-unit spinners; spinner positions are indexes into
     * these, and getByIndex turns a position back into the entity.
     */
    private HashList<Integer,Department> departamente;
    private HashList<Integer,UnitateMasura> unitatiMasura;

    /**
     * Adapters over the two lists above; they must be notified after a dialog adds or renames an
     * entry so the spinners redraw.
     */
    private BaseAdapter depAdapter;
    private BaseAdapter umAdapter;

    /**
     * When true the spinner lists are built by getActiveDepartments and getActiveMeasureUnits;
     * onCreate sets them from the Manager's show-inactive settings and forces them false when the
     * edited product already points at an inactive entry.
     */
    private boolean activeDept = false;
    private boolean activeUm = true;
    /**
     * Error label of the measure-unit dialog that is open now; each getUmDialog run reassigns it
     * before its save handler can use it.
     */
    private TextView dialogErrorTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Builds the whole form in one pass: header actions, product lookup, then each field
        // filled from currentProdus in layout order.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_products_detalii);
        
        // Keeps the soft keyboard closed when the screen opens, even though the first field is an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Without this f.parse returns Long or Double, and every (BigDecimal) cast on a parse
        // result in this class would throw ClassCastException.
        f.setParseBigDecimal(true);
        
        ((RelativeLayout)findViewById(R.id.headerArea)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        RelativeLayout rightButton = (RelativeLayout)findViewById(R.id.headerRightArea);
        
        // Operators without edit permission get no save action at all: the header's right area is
        // hidden rather than disabled.
        if( OperatorPermission.hasPermission(PermissionFlag.PERMISSION_PRODUCT_EDIT) )
        {
            
            rightButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    saveProduct();
                }
            });
        } else {
            rightButton.setVisibility(View.GONE);
        }

        int produsId = getIntent().getIntExtra("productId", 0); //if product id is 0, this is a new product else we are editing
        int depId = getIntent().getIntExtra("depId", 0); // position of the department to select in the spinner
        activeDept         = !Manager.getManager().getShowInactiveDepts();
        activeUm           = !Manager.getManager().getShowInactiveUm();
        
        if( produsId == 0 )
        {
            currentProdus = new Produs();
        } else {
            
            currentProdus  = Manager.getManager().getDb().getProducts().get(produsId); 
            
            if( !currentProdus.getDepartament().getActive() )
            {
                activeDept  = false; //daca departamentul curent este inactiv, atunci inseamna ca se pot vedea si cele inactive
            }
            if( !currentProdus.getUnitateMasura().getActive() )
            {
                activeUm  = false; //daca UnitateaDeMasura curent este inactiv, atunci inseamna ca se pot vedea si cele inactive
            }
            
            // For an existing product the incoming depId is replaced by the index of its
            // department id in the database list chosen by activeDept.
            depId = Manager.getManager().getDb().getDepartments(activeDept).getIndex(currentProdus.getId_departament()); //set depId, position in spinner
        }
        
        
        nameText = (EditText)findViewById(R.id.name_text);
        nameText.setText(currentProdus.getNume());
        
        // Setup Department Spinners
        departmentSpinner = (Spinner)findViewById(R.id.department_text);
        // The spinner list depends on activeDept: the copied list from getActiveDepartments, or
        // the database's getDepartments(false) list itself.
        departamente = activeDept ? getActiveDepartments() : Manager.getManager().getDb().getDepartments(false);
        depAdapter = ProductsCatalog.getDepartmentAdapter(this, departamente);
        departmentSpinner.setAdapter(depAdapter);

        // A depId of 0 skips the call; the spinner already shows position 0 once its adapter has
        // items.
        if (depId != 0 && Manager.getManager().getDb().getDepartments(activeDept).size()>0 ) {
            departmentSpinner.setSelection(depId);
        }

        final ImageButton depAddBtn = (ImageButton)findViewById(R.id.department_add);
        depAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( OperatorPermission.hasPermission(PermissionFlag.PERMISSION_DEPARTMENT_ADD)) {
                    // With null as the department the catalog helper works in create mode and gets
                    // departamente to add to; the returned Runnable is run at once to show it.
                    ProductsCatalog.getDepartmentDialog(ProductsDetails.this,
                                                        departamente,
                                                        null,
                                                        new Runnable() {
                            @Override
                            public void run() 
                            {
                                depAdapter.notifyDataSetChanged();
                                // Selects the last position, relying on the new department having
                                // been added at the end of departamente.
                                departmentSpinner.setSelection(departamente.size()-1);
                                // Tells the calling screen the catalog changed, even if this
                                // product is never saved afterwards.
                                setResult(RESULT_OK);
                            }
                    }).run();
                }
                else
                    TeltariaPosApp.showAlert(ProductsDetails.this, getString(R.string.activity_departments_detalii_operator_error_add));
            }
        });
        
        departmentSpinner.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // An empty spinner reports position -1; returning false leaves the long click
                // unconsumed instead of calling getByIndex with it.
                if( departmentSpinner.getSelectedItemPosition() < 0 )
                    return false;
                final Department dept       = departamente.getByIndex(departmentSpinner.getSelectedItemPosition());
                // Snapshot of the fields the dialog can change, taken before it opens, so the
                // callback can tell whether anything was edited.
                final boolean    active     = dept.getActive();
                final int        depImgId   = dept.getId_imageine();
                final String     depName    = dept.getNume();
                
                ProductsCatalog.getDepartmentDialog(ProductsDetails.this,null,dept, new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        // Redraws and reports a change only when active flag, image or name differ
                        // from the snapshot; an unchanged dialog leaves the result as it was.
                        if( active != dept.getActive() || depImgId != dept.getId_imageine() || !depName.equals(dept.getNume()))
                        {
                            depAdapter.notifyDataSetChanged();
                            setResult(RESULT_OK);
                        }
                    }
                }).run();
                
                return true;
            }
        });
        
        descText = (EditText)findViewById(R.id.description_text);
        descText.setText(currentProdus.getDescriere());
        
        pretText = (EditText)findViewById(R.id.pret_text);
        // Formats the stored price with two decimals before the filter is installed, so the
        // grouping separators in the initial text pass through untouched.
        pretText.setText(f.format(currentProdus.getPret()));
        pretText.setFilters(new InputFilter[] { pretInputFilter });
        pretText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Runs only when the field loses focus: parse, round to two decimals half-up,
                // format back; "12.345" becomes "12.35" where '.' is the decimal separator.
                if( !hasFocus )
                {
                    EditText self = (EditText)v;
                    // The filter is lifted because setText runs input filters, and the formatted
                    // text would have its grouping commas rewritten into decimal separators, e.g.
                    // "1,234.50" into "1.234.50" where '.' is the decimal separator.
                    self.setFilters(new InputFilter[0]);
                    try
                    {
                        // On a ParseException, such as an empty field, the text is left as typed
                        // and only the filter is restored.
                        self.setText(f.format(((BigDecimal) f.parse(self.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP)));
                    } catch (ParseException e) { }
                    self.setFilters(new InputFilter[] { pretInputFilter });
                }
            }
        });
        
        stocText = (EditText)findViewById(R.id.stoc_text);
        Gestiune currentAdministration = Manager.getManager().getCurrentAdministration();

        // With no current administration the stock row is hidden entirely; stock is shown only, as
        // saveProduct never reads stocText.
        if(currentAdministration==null)
        {
            stocText.setVisibility(View.GONE);
            findViewById(R.id.stoc_label).setVisibility(View.GONE);
            findViewById(R.id.stoc_line).setVisibility(View.GONE);
        }
        else
        {
            BigDecimal stoc = currentProdus.getStocDinGestiuneId(currentAdministration.getId());
            stocText.setText(fCant.format(stoc));
        }

        
        vatText = (EditText)findViewById(R.id.vat_text);
        // VAT uses the money format and filter too, so a rate of 19 shows as "19.00", and the same
        // focus-loss rounding applies.
        vatText.setText(f.format(currentProdus.getCota_tva()));
        vatText.setFilters(new InputFilter[] { pretInputFilter });
        vatText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if( !hasFocus )
                {
                    EditText self = (EditText)v;
                    self.setFilters(new InputFilter[0]);
                    try
                    {
                        self.setText(f.format(((BigDecimal) f.parse(self.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP)));
                    } catch (ParseException e) { }
                    self.setFilters(new InputFilter[] { pretInputFilter });
                }
            }
        });
        
        umSpinner = (Spinner)findViewById(R.id.um_text);
        // Same choice as for departments: a filtered copy when activeUm is true, otherwise the
        // database's own measure-unit list.
        unitatiMasura = activeUm ? getActiveMeasureUnits() : Manager.getManager().getDb().getMeasureUnits(); 
        umAdapter = getUmAdapter(unitatiMasura);
        umSpinner.setAdapter(umAdapter);

        final ImageButton umAddBtn = (ImageButton)findViewById(R.id.um_add);
        
        // Skipped when the product has no unit id, leaving the spinner on position 0.
        if( currentProdus.getId_unitate_masura() != null )
        {
            umSpinner.setSelection(unitatiMasura.getIndex(currentProdus.getId_unitate_masura()));
        }
        
        umAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the spinner's list lets the dialog add the new unit to it; the callback
                // then picks the last entry, where it was added.
                getUmDialog(unitatiMasura, null, new Runnable() {
                    @Override
                    public void run() 
                    {
                        umAdapter.notifyDataSetChanged();
                        umSpinner.setSelection(unitatiMasura.size()-1);
                        setResult(RESULT_OK);
                    }
                }).run();
            }
        });
        
        umSpinner.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if( umSpinner.getSelectedItemPosition() < 0 )
                    return false;
                final UnitateMasura um       = unitatiMasura.getByIndex(umSpinner.getSelectedItemPosition());
                final boolean       active   =  um.getActive();
                final String        umName   =  um.getNume();
                
                // A null list puts the dialog in edit mode for um, so no entry is added and the
                // snapshot comparison decides whether to redraw.
                getUmDialog(null,um, new Runnable() {
                    @Override
                    public void run() 
                    {
                        if( !umName.equals(um.getNume()) || active != um.getActive() )
                        {
                            umAdapter.notifyDataSetChanged();
                            setResult(RESULT_OK);
                        }
                    }
                }).run();
                
                return true;
            }
        });
        
        codeText              = (EditText)findViewById(R.id.code_text);
        codeText.setText(currentProdus.getCod_bare());
        
        pluCodeText           = (EditText)findViewById(R.id.pluCode_text);
        pluCodeText.setText(currentProdus.getCod_plu());
        
        internalCodeText      = (EditText)findViewById(R.id.internalCode_text);
        internalCodeText.setText(currentProdus.getCod_intern());
        
        colorText             = (EditText)findViewById(R.id.color_text);
        colorText.setText(currentProdus.getCuloare());
        
        measureText           = (EditText)findViewById(R.id.measure_text);
        measureText.setText(currentProdus.getMarime());
        
        compText              = (EditText)findViewById(R.id.composition_text);
        compText.setText(currentProdus.getCompozitie());
        
        cf1Text               = (EditText)findViewById(R.id.cf1_text);
        cf1Text.setText(currentProdus.getCf1());
        
        cf2Text               = (EditText)findViewById(R.id.cf2_text);
        cf2Text.setText(currentProdus.getCf2());
        
        cf3Text               = (EditText)findViewById(R.id.cf3_text);
        cf3Text.setText(currentProdus.getCf3());
        
        cf4Text               = (EditText)findViewById(R.id.cf4_text);
        cf4Text.setText(currentProdus.getCf4());
        
        cf5Text               = (EditText)findViewById(R.id.cf5_text);
        cf5Text.setText(currentProdus.getCf5());
        
        // Position 0 means yes and 1 means no; saveProduct turns each two-state spinner back into
        // a boolean by testing for position 0.
        List<String> spinnerItems = new ArrayList<String>();
        spinnerItems.add(getString(R.string.general_yes));
        spinnerItems.add(getString(R.string.general_no));
        
        activeSpinner         = (Spinner)findViewById(R.id.active_spinner);
        // Each spinner gets its own ArrayAdapter over the same string list, so their selections
        // stay independent.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, spinnerItems);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        activeSpinner.setAdapter(spinnerArrayAdapter);
        activeSpinner.setSelection(currentProdus.getActive() ? 0 : 1);
        activeSpinner.setFocusable(true);
        activeSpinner.setFocusableInTouchMode(true);
        // Taking focus on touch pulls focus off an EditText, which runs the price or VAT
        // reformatting; returning false lets the spinner still open its drop-down.
        activeSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    default:
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        activeSpinner.requestFocus();
                        break;
                    }
                }

                return false; // pass through for drop down
            }
        });

        forSaleSpinner         = (Spinner)findViewById(R.id.forsale_spinner);
        spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, spinnerItems);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        forSaleSpinner.setAdapter(spinnerArrayAdapter);
        forSaleSpinner.setSelection(currentProdus.getForSale() ? 0 : 1);
        forSaleSpinner.setFocusable(true);
        forSaleSpinner.setFocusableInTouchMode(true);
        forSaleSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    default:
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        forSaleSpinner.requestFocus();
                        break;
                    }
                }

                return false; // pass through for drop down
            }
        });

        serviceSpinner        = (Spinner)findViewById(R.id.service_spinner);

        spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, spinnerItems);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        serviceSpinner.setAdapter(spinnerArrayAdapter);
        serviceSpinner.setSelection(currentProdus.getService() ? 0 : 1);
        serviceSpinner.setFocusable(true);
        serviceSpinner.setFocusableInTouchMode(true);
        serviceSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    default:
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        serviceSpinner.requestFocus();
                        break;
                    }
                }

                return false; // pass through for drop down
            }
        });

        // Three-state choices: 0 not set, 1 yes, 2 no. The product stores the position itself, so
        // getAskQuantity must be 0 to 2 for setSelection.
        askQuantitySpinner          = (Spinner)findViewById(R.id.askquantity_spinner);
        List<String> spinnerItems3 = new ArrayList<String>();
        spinnerItems3.add(getString(R.string.general_notset));
        spinnerItems3.add(getString(R.string.general_yes));
        spinnerItems3.add(getString(R.string.general_no));

        spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, spinnerItems3);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        askQuantitySpinner.setAdapter(spinnerArrayAdapter);
        askQuantitySpinner.setSelection(currentProdus.getAskQuantity());
        askQuantitySpinner.setFocusable(true);
        askQuantitySpinner.setFocusableInTouchMode(true);
        askQuantitySpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    default:
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        askQuantitySpinner.requestFocus();
                        break;
                    }
                }

                return false; // pass through for drop down
            }
        });

        askPriceSpinner        = (Spinner)findViewById(R.id.askprice_spinner);
        List<String> spinnerItems4 = new ArrayList<String>();
        spinnerItems4.add(getString(R.string.general_notset));
        spinnerItems4.add(getString(R.string.general_yes));
        spinnerItems4.add(getString(R.string.general_no));
        spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, spinnerItems4);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        askPriceSpinner.setAdapter(spinnerArrayAdapter);
        askPriceSpinner.setSelection(currentProdus.getAskPrice());
        askPriceSpinner.setFocusable(true);
        askPriceSpinner.setFocusableInTouchMode(true);
        askPriceSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    default:
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        askPriceSpinner.requestFocus();
                        break;
                    }
                }

                return false; // pass through for drop down
            }
        });

        useScaleSpinner        = (Spinner)findViewById(R.id.usescale_spinner);
        // Reuses the ask-quantity adapter because both spinners offer the same three items; the
        // position is again stored as-is.
        useScaleSpinner.setAdapter(askQuantitySpinner.getAdapter());
        useScaleSpinner.setSelection(currentProdus.getUseScale());
        useScaleSpinner.setFocusable(true);
        useScaleSpinner.setFocusableInTouchMode(true);
        useScaleSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    default:
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        useScaleSpinner.requestFocus();
                        break;
                    }
                }

                return false; // pass through for drop down
            }
        });
    }
    
    /**
     * Input filter for money fields that turns '.' and ',' into the default locale's decimal
     * separator; on the plain-text path it also drops everything but digits.
     */
    InputFilter pretInputFilter = new InputFilter()
    {
        // Read once when the filter is created, from the default locale, the same one f formats
        // with.
        private final char decimal_locale = new DecimalFormatSymbols().getDecimalSeparator();
        
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Edits that arrive as a SpannableStringBuilder are changed in place, walking
            // backwards so each one-char replace leaves earlier indexes valid; digits and other
            // characters are not removed here.
            if(source instanceof SpannableStringBuilder)
            {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                for (int i = end - 1; i >= start; i--) 
                {
                    char currentChar = source.charAt(i);
                    if (currentChar == '.' || currentChar == ',')
                        sourceAsSpannableBuilder.replace(i, i+1, String.valueOf(decimal_locale));
                }
                return source;
            } 
            else
            {
                // Every other source is rebuilt keeping only digits and separators, so typing
                // "a1-2,5" yields "125" followed by the locale separator and "5"; a minus sign
                // can't be entered this way.
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) 
                {
                    char currentChar = source.charAt(i);
                    if (Character.isDigit(currentChar)) 
                    {
                        filteredStringBuilder.append(currentChar);
                    } 
                    else if (currentChar == '.' || currentChar == ',') 
                    {
                        filteredStringBuilder.append(decimal_locale);
                    }
                }
                return filteredStringBuilder.toString();
            }
        } 
    };
    
    /**
     * Builds a new HashList with each entry of getDepartments(true), keyed by department id, so
     * dialogs adding to the spinner list change this copy instead of that list.
     */
    private HashList<Integer,Department> getActiveDepartments()
    {
        HashList<Integer,Department> deps = new HashList<Integer, Department>();
        // getDepartments(true) is fetched again on each pass and for each read; order of the copy
        // follows its index order.
        for( int i=0; i<Manager.getManager().getDb().getDepartments(true).size(); i++ )
        {
            deps.put(Manager.getManager().getDb().getDepartments(true).getByIndex(i).getId(), Manager.getManager().getDb().getDepartments(true).getByIndex(i));
        }
        return deps;
    }
    
    /**
     * Copies only the active units from the database list into a new HashList keyed by unit id,
     * keeping their order.
     */
    private HashList<Integer,UnitateMasura> getActiveMeasureUnits()
    {
        HashList<Integer,UnitateMasura> ums = new HashList<Integer, UnitateMasura>();
        for( int i=0; i<Manager.getManager().getDb().getMeasureUnits().size(); i++ )
        {
            if(Manager.getManager().getDb().getMeasureUnits().getByIndex(i).getActive())
                ums.put(Manager.getManager().getDb().getMeasureUnits().getByIndex(i).getId(), Manager.getManager().getDb().getMeasureUnits().getByIndex(i));
        }
        return ums;
    }

    /**
     * Adapter reading straight from the given list: count, item and id come from it on each call,
     * so notifyDataSetChanged is enough after it changes.
     */
    private BaseAdapter getUmAdapter(final HashList<Integer,UnitateMasura> unitatiMasura)
    {
        return new BaseAdapter() 
        {
            @Override
            public int getCount() { return unitatiMasura.size(); }

            @Override
            public Object getItem(int position) { return unitatiMasura.getByIndex(position); }

            // The row id is the unit's database id, not its position.
            @Override
            public long getItemId(int position) { return unitatiMasura.getByIndex(position).getId(); }

            @Override
            public View getDropDownView(int position, View cnvtView, ViewGroup prnt) 
            {
                return getCustomView(position, cnvtView, prnt);
            }

            @Override
            public View getView(int pos, View cnvtView, ViewGroup prnt) 
            {
                return getCustomView(pos, cnvtView, prnt);
            }

            // Shared by the closed spinner and its drop-down, so both show the same row layout.
            public View getCustomView(int position, View convertView, ViewGroup parent) 
            {
                View mySpinner = convertView;
                if( mySpinner == null )
                {
                    // Inflates only when no recycled view is offered; a recycled view just gets
                    // new text and colour.
                    mySpinner = getLayoutInflater().inflate(R.layout.activity_products_detalii_um_spinner,parent, false);
                }
                UnitateMasura um = (UnitateMasura)getItem(position);
                
                TextView main_text = (TextView) mySpinner.findViewById(R.id.um_spinner_text);
                // Inactive units stay listed but are drawn in gray.
                main_text.setTextColor(um.getActive() ? Color.BLACK : Color.GRAY );
                main_text.setText(um.getNume());
                
                return mySpinner;
            }
        };
    }
    
    /**
     * Returns a Runnable that builds and shows a fresh unit dialog on each run. A null um means
     * create and adds the result to unitatiMasura; otherwise um is edited in place. afterRun runs
     * only after a successful save.
     */
    private Runnable getUmDialog(final HashList<Integer,UnitateMasura> unitatiMasura,final UnitateMasura um,final Runnable afterRun)
    {
        return new Runnable()
        {
            @Override
            public void run() 
            {
                final Dialog umDialog = new Dialog(ProductsDetails.this,R.style.ThemeDialogCustom);
		        umDialog.setContentView(R.layout.activity_products_detalii_um);
		        

                final EditText umName    = (EditText)umDialog.findViewById(R.id.um_name);

		        List<String> spinnerItems = new ArrayList<String>();
		        spinnerItems.add(getString(R.string.general_yes));
		        spinnerItems.add(getString(R.string.general_no));

		        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ProductsDetails.this,R.layout.simple_spinner_item_white, spinnerItems);
		        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_right);
		        // Dialog-local spinner that hides the activity's field of the same name; in create
		        // mode it stays on position 0, yes.
		        final Spinner activeSpinner = (Spinner)umDialog.findViewById(R.id.active_spinner);
		        activeSpinner.setAdapter(spinnerArrayAdapter);
                activeSpinner.setFocusable(true);
                activeSpinner.setFocusableInTouchMode(true);
                activeSpinner.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            default:
                                break;
                            case MotionEvent.ACTION_DOWN: {
                                activeSpinner.requestFocus();
                                break;
                            }
                        }

                        return false; // pass through for drop down
                    }
                });

                List<String> spinnerItems3 = new ArrayList<String>();
                spinnerItems3.add(getString(R.string.general_notset));
                spinnerItems3.add(getString(R.string.general_yes));
                spinnerItems3.add(getString(R.string.general_no));
                // One adapter serves all three three-state spinners here, since they share the
                // items and each keeps its own selection.
                spinnerArrayAdapter = new ArrayAdapter<String>(ProductsDetails.this,R.layout.simple_spinner_item_white, spinnerItems3);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_right);
                final Spinner askQuantitySpinner        = (Spinner)umDialog.findViewById(R.id.askquantity_spinner);
                askQuantitySpinner.setAdapter(spinnerArrayAdapter);
                askQuantitySpinner.setFocusable(true);
                askQuantitySpinner.setFocusableInTouchMode(true);
                askQuantitySpinner.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            default:
                                break;
                            case MotionEvent.ACTION_DOWN: {
                                askQuantitySpinner.requestFocus();
                                break;
                            }
                        }

                        return false; // pass through for drop down
                    }
                });

                final Spinner askPriceSpinner        = (Spinner)umDialog.findViewById(R.id.askprice_spinner);
                askPriceSpinner.setAdapter(spinnerArrayAdapter);
                askPriceSpinner.setFocusable(true);
                askPriceSpinner.setFocusableInTouchMode(true);
                askPriceSpinner.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            default:
                                break;
                            case MotionEvent.ACTION_DOWN: {
                                askPriceSpinner.requestFocus();
                                break;
                            }
                        }

                        return false; // pass through for drop down
                    }
                });

                final Spinner useScaleSpinner        = (Spinner)umDialog.findViewById(R.id.usescale_spinner);
                useScaleSpinner.setAdapter(spinnerArrayAdapter);
                useScaleSpinner.setFocusable(true);
                useScaleSpinner.setFocusableInTouchMode(true);
                useScaleSpinner.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            default:
                                break;
                            case MotionEvent.ACTION_DOWN: {
                                useScaleSpinner.requestFocus();
                                break;
                            }
                        }

                        return false; // pass through for drop down
                    }
                });

		        dialogErrorTxt = (TextView)umDialog.findViewById(R.id.dialogErrorTxt);

                Button saveBtn    = (Button)umDialog.findViewById(R.id.okButton);
                Button cancelBtn    = (Button)umDialog.findViewById(R.id.cancelButton);


		        // Clears the error label; posted with a delay so each error message disappears
		        // after 1.5 seconds.
		        final Runnable postRun = new Runnable() 
		        {
		            @Override
		            public void run() 
		            {
		                dialogErrorTxt.setText("");
		            }
		        };
		
		        // Edit mode copies the unit into the controls; create mode leaves active on yes
		        // and the three-state spinners on not set.
		        if( um != null )
		        {
		            umName.setText(um.getNume());
		
		            activeSpinner.setSelection( um.getActive() ? 0 : 1 );
		
		            useScaleSpinner.setSelection( um.getUseScale() );
		            askQuantitySpinner.setSelection( um.getAskQuantity() );
		            askPriceSpinner.setSelection(um.getAskPrice());
		        }
		
		        saveBtn.setOnClickListener(new OnClickListener() 
		        {
		            @Override
		            public void onClick(View v) 
		            {
		                if(umName.length() == 0)
		                {
		                    // Removing the pending clear first keeps an older timer from wiping
		                    // this message early; each error then lasts a full 1.5 seconds.
		                    dialogErrorTxt.removeCallbacks(postRun);
		                    dialogErrorTxt.setText(getString(R.string.activity_products_detalii_um_error));
		                    dialogErrorTxt.postDelayed(postRun, 1500);
		                    return;
		                }
		                
		        		UnitateMasura saveUm = um; 
		                        
                        // Create mode saves a new UnitateMasura; edit mode writes onto um itself,
                        // but only if it is editable.
                        if (um == null){ saveUm = new UnitateMasura(); }
                        else if(!um.getEditable())
                        {
                            dialogErrorTxt.removeCallbacks(postRun);
                            dialogErrorTxt.setText(getString(R.string.um_not_editable));
                            dialogErrorTxt.postDelayed(postRun, 1500);
                            return;
                        }

		                        saveUm.setNume(umName.getText().toString());
		                
		        		// Same position mapping as the product form: 0 is yes for active, and the
		        		// three-state positions are stored as-is.
		        		saveUm.setActive(activeSpinner.getSelectedItemPosition() == 0);
		        		saveUm.setAskQuantity(askQuantitySpinner.getSelectedItemPosition());
		        		saveUm.setAskPrice(askPriceSpinner.getSelectedItemPosition());
		        		saveUm.setUseScale(useScaleSpinner.getSelectedItemPosition());
		        		
		                // On failure the dialog stays open and the alert adds the last SQL
		                // exception message, or nothing if there is none.
		                if( !Manager.getManager().getDb().saveUnitateMasura(saveUm) )
		                {
		                   	TeltariaPosApp.showAlert(ProductsDetails.this,String.format("%s\n%s", 
		                   			getString(R.string.controller_eroare_salvare_um),
		                			Manager.getManager().getDb().getLastSqlException() != null ? Manager.getManager().getDb().getLastSqlException().getMessage() : ""));
		                    return;
		                }
		
		                if(um == null)
		                {
                            // The new unit goes into the given list only when that list is not the
                            // database's own getMeasureUnits() instance, keyed by the id read
                            // after the save.
                            if( unitatiMasura != null && unitatiMasura != Manager.getManager().getDb().getMeasureUnits() )
		                        unitatiMasura.put(saveUm.getId(),saveUm);
		                }
		               
		                // The callback runs before dismissal, while the list already holds the new
		                // unit, so it can select it.
		                if( afterRun != null )
		                    afterRun.run();
		                
		                umDialog.dismiss();
		            }
		        });
		        
		        cancelBtn.setOnClickListener(new OnClickListener() 
		        {
		            @Override
		            public void onClick(View v) 
		            {
		                umDialog.dismiss();
		            }
		        });
		      
		        umDialog.show();
		
            }
        };
    }
    
    @Override
    public void onBackPressed() 
    {
    	// Hides the soft keyboard before the activity goes, so it is not left open over the
    	// previous screen.
    	TeltariaPosApp.showKeyboard(false, this);
        super.onBackPressed();
    }
    
    /**
     * Validates the form and writes it into currentProdus, stopping at the first failed check.
     * Values are copied as each check passes, so an early return leaves the earlier ones already
     * set on the object.
     */
    private void saveProduct()
    {
        // Products marked not editable are refused before any field is read or copied.
        if(!currentProdus.getEditable())
        {
            TeltariaPosApp.showAlert(ProductsDetails.this, getString(R.string.produs_not_editable));
            return;
        }
        
    	if( nameText.length() == 0 )
        {
            TeltariaPosApp.showAlert(ProductsDetails.this, getString(R.string.activity_products_detalii_validate_product_name));
            return;
        }
        currentProdus.setNume(nameText.getText().toString());
        
        if( departmentSpinner.getSelectedItem() == null )
        {
            TeltariaPosApp.showAlert(ProductsDetails.this, getString(R.string.activity_products_detalii_validate_product_dep));
            return;
        }
        // The spinner's item is the Department object itself, so its id is taken directly.
        currentProdus.setId_departament(((Department)departmentSpinner.getSelectedItem()).getId());
        

        try
        {
            // Parses with f and rounds to two decimals half-up, e.g. "1,234.567" gives 1234.57
            // where ',' groups; a parse failure, such as an empty field, returns with no alert.
            currentProdus.setPret(((BigDecimal) f.parse(pretText.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP));
        } catch (ParseException e) { return; }

        try
        {
            currentProdus.setCota_tva(((BigDecimal) f.parse(vatText.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP));
        } catch (ParseException e) { return; }

        if( umSpinner.getSelectedItem() == null )
        {
            TeltariaPosApp.showAlert(ProductsDetails.this, getString(R.string.activity_products_detalii_validate_product_um));
            return;
        }

        currentProdus.setId_unitate_masura(((UnitateMasura)umSpinner.getSelectedItem()).getId());
        
        // Empty optional texts are stored as null rather than empty strings.
        currentProdus.setCod_bare(codeText.length() == 0 ? null : codeText.getText().toString());
        currentProdus.setCod_plu(pluCodeText.length() == 0 ? null : pluCodeText.getText().toString());
        currentProdus.setCod_intern(internalCodeText.length() == 0 ? null : internalCodeText.getText().toString());
        currentProdus.setDescriere(descText.length() == 0 ? null : descText.getText().toString());
        currentProdus.setCuloare(colorText.length() == 0 ? null : colorText.getText().toString());
        currentProdus.setMarime(measureText.length() == 0 ? null : measureText.getText().toString());
        currentProdus.setCompozitie(compText.length() == 0 ? null : compText.getText().toString());
        currentProdus.setCf1(cf1Text.length() == 0 ? null : cf1Text.getText().toString());
        currentProdus.setCf2(cf2Text.length() == 0 ? null : cf2Text.getText().toString());
        currentProdus.setCf3(cf3Text.length() == 0 ? null : cf3Text.getText().toString());
        currentProdus.setCf4(cf4Text.length() == 0 ? null : cf4Text.getText().toString());
        currentProdus.setCf5(cf5Text.length() == 0 ? null : cf5Text.getText().toString());

        // Three-state spinners store their position: 0 not set, 1 yes, 2 no.
        currentProdus.setUseScale(useScaleSpinner.getSelectedItemPosition());
        currentProdus.setAskQuantity(askQuantitySpinner.getSelectedItemPosition());
        currentProdus.setAskPrice(askPriceSpinner.getSelectedItemPosition());

        // Two-state spinners become booleans: position 0, yes, is true.
        currentProdus.setActive(activeSpinner.getSelectedItemPosition() == 0);
        currentProdus.setForSale(forSaleSpinner.getSelectedItemPosition() == 0);
        currentProdus.setService(serviceSpinner.getSelectedItemPosition() == 0);

        // On failure the screen stays open and shows the save error with the last SQL exception
        // message, if any.
        if( !Manager.getManager().getDb().saveProdus(currentProdus) )
        {
        	TeltariaPosApp.showAlert(ProductsDetails.this,
                String.format("%s\n%s", getString(R.string.controller_eroare_salvare_produs),
        			Manager.getManager().getDb().getLastSqlException() != null 
        				? Manager.getManager().getDb().getLastSqlException().getMessage() : ""));
            return;
        }
        // Called only after a successful save.
        currentProdus.resetDisplayFormat();
        
        // Notific ca s-a editat un produs
        setResult(RESULT_OK);
        
        // Closes through this class's onBackPressed, so the keyboard is hidden and the RESULT_OK
        // just set reaches the caller.
        onBackPressed();
    }
    
}
