/*
 * Describes one configured printer and answers, for each integer model id, which codes, resources
 * and features that model uses. An instance holds one printer's connection details and its own
 * maps. getTvaSymbol and getMetodaPlataSymbol translate a VAT rate or a payment method through
 * those maps, and getFormatFileName returns a per-instance document format or else one read from
 * the app's assets. That fallback resolves the model through getBaseType, builds an asset name
 * from getDocumentName and getPrinterModel, and parses the asset's header block with
 * getFileFormat. The static lookups are switches on the model id, and ids they do not list get
 * null, -1, an empty string, 0 or false.
 */
package com.teltaria.sedonapos.printer;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.DeviceType;
import com.teltaria.sedonapos.library.Rs232Info;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.pojos.Document;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PrinterType implements DeviceType
{
    /**
     * Model ids stored in type and baseType and passed as printerType to the static lookups. They
     * appear as case labels across this class, so each value must stay distinct, and none of them
     * is 0.
     */
    public static final int DP25       = 1;
    public static final int DP05       = 2;
    public static final int FMP10      = 3;
    public static final int DPP250     = 4;
    public static final int TELTARIA_POS = 5;
    public static final int DPP350     = 6;
    public static final int BPT3       = 7;
    public static final int BIRCHPOS   = 8;
    public static final int ZEBRARW420 = 9;
    public static final int ZEBRAIMZ320 = 10;
    public static final int TELTARIA58BT = 11;
    public static final int RONGTARPP200 = 12;
    public static final int DP45       = 13;
    public static final int FP700	   = 14;
    public static final int WP50	   = 15;
    public static final int WP500	   = 16;
    public static final int DP150      = 17;
    public static final int FP800      = 18;
    public static final int FP650      = 19;
    public static final int DP45GPRS   = 20;
    public static final int DP25GPRS   = 21;
    public static final int DP05GPRS   = 22;
    public static final int FMP350     = 23;
    public static final int ODP333     = 24;

    public static final int CK3F       = 25;
    public static final int CQ3XF      = 26;
    public static final int CBIGPLUS   = 27;
    public static final int TRM20      = 28;
    public static final int PR200	   = 29;
    public static final int PR600      = 30;
    public static final int DPP450     = 31;
    public static final int DAISYPM    = 32;


    /**
     * One of the model id constants. getBaseType reads it, and TELTARIA_POS here makes the format
     * lookup use baseType instead.
     */
    public int type;
    public String printerName;
    public String deviceAddress;
    /**
     * Returned unchanged by getConnectionType. The flag sets a model accepts are tested separately
     * by the static hasConnectionType.
     */
    public int connectionType;
    public boolean fiscal;
    public String printerDescription;
    public ArrayList<Integer> documentTypes;
    public boolean useBaseFormat = true;
    public Rs232Info rs232Info;
    public int logoNr;
    public int retryCount;
    public int retryTimeout;
    public boolean shared;
    /**
     * Keyed by document type id (Document.DOC_*). A non-null entry here replaces the asset default
     * in getFormatFileName. A null map or a missing key falls back to the assets.
     */
    public HashMap<Integer, FileFormat> currentFormats;
    /**
     * Keys must have scale 2 to be found, because getTvaSymbol rescales its argument to 2 places
     * before the lookup. getDefaultVatMap builds its keys with that scale.
     */
    public HashMap<BigDecimal, String> coteTvaMap;
    /**
     * Same shape as getDefaultPayMap's result: payment method number to the code sent for that
     * model. Read by getMetodaPlataSymbol.
     */
    public HashMap<Integer, String> payMethodMap;
    public char barcodeType;
    public int readTimeout;
    public int zreportStatus;
    /**
     * Read only through getBaseType, and only when type is TELTARIA_POS.
     */
    public int baseType;


    /**
     * Returns null when no map is configured or when the rounded rate has no entry. The argument
     * must not be null, since setScale is called on it.
     */
    public String getTvaSymbol(BigDecimal coteTva)
    {
        if (coteTvaMap == null) return null;
        // BigDecimal.equals and hashCode take the scale into account, so 19 and 19.00 would be
        // different keys without this step. For example, 18.995 rounds half-up to 19.00 and
        // matches the 19 entry, while 19.005 becomes 19.01 and returns null.
        coteTva = coteTva.setScale(2, BigDecimal.ROUND_HALF_UP);
        return coteTvaMap.get(coteTva);
    }


    /**
     * Returns null when payMethodMap is unset or has no entry for the number. A null argument is
     * just a missing key for HashMap.
     */
    public String getMetodaPlataSymbol(Integer paymentMethod)
    {
        if (payMethodMap == null) return null;
        return payMethodMap.get(paymentMethod);
    }

    /**
     * @param documentType
     * @param currentLanguage
     * @return file format of the document
     */
    public FileFormat getFormatFileName(int documentType, String currentLanguage)
    {
        // A per-instance override wins. Otherwise the asset default is looked up by getBaseType().
        if (currentFormats != null && currentFormats.get(documentType) != null) return currentFormats.get(documentType);
        // Uses the base type so a TELTARIA_POS printer reads the asset files of its baseType
        // model. The result is null when no matching asset exists or it cannot be read.
        return getDefaultDocFormat(getBaseType(), documentType, currentLanguage);
    }

    /**
     * TELTARIA_POS defers to baseType. Every other id is its own base type.
     */
    public int getBaseType()
    {
        if (type == TELTARIA_POS)
        {
            // No check is made on baseType. Left at the int default 0, it matches no constant, so
            // every lookup given it takes its fallback; for example, getPrinterModel returns null.
            return baseType;
        }
        else
        {
            return type;
        }
    }

    @Override
    public Rs232Info getRs232Info()
    {
        return rs232Info;
    }

    public void setRs232Info(Rs232Info rs232Info)
    {
        this.rs232Info = rs232Info;
    }

    /**
     * @param printerType
     * @return HashMap vatRate to vatCode
     */
    public static HashMap<BigDecimal, String> getDefaultVatMap(int printerType)
    {
        // Stays null for ids without a case, such as DPP250 or TELTARIA_POS, so callers must handle
        // a null map.
        HashMap<BigDecimal, String> coteTvaMap = null;
        switch (printerType)
        {
            case DP25:
            case DP05:
            case FMP10:
            case DP45:
            case TRM20:
                coteTvaMap = new HashMap<>();
                // For this group the result depends on the current clock, compared against two
                // cutoffs built by UserFunctions.getDate, so two calls on either side of a cutoff
                // give different maps. Before the first cutoff there are three rates (24 to A, 9
                // to B, 0 to C) and no D.
                Date now = new Date();
                Date        c15july_2016 = UserFunctions.getDate(2016, 1, 1, false);
                if (now.before(c15july_2016))
                {
                    coteTvaMap.put(BigDecimal.valueOf(24).setScale(2, BigDecimal.ROUND_HALF_UP), "A");
                    coteTvaMap.put(BigDecimal.valueOf(9).setScale(2, BigDecimal.ROUND_HALF_UP), "B");
                    coteTvaMap.put(BigDecimal.valueOf(0).setScale(2, BigDecimal.ROUND_HALF_UP), "C");
                }
                else
                {
                    Date        c15jan2017 = UserFunctions.getDate(2017, 1, 1, false);
                    // Between the two cutoffs A is 20, and from the second cutoff on A is 19. In
                    // both cases B, C and D are 9, 5 and 0.
                    if (now.before(c15jan2017))
                    {
                        coteTvaMap.put(BigDecimal.valueOf(20).setScale(2, BigDecimal.ROUND_HALF_UP), "A");
                    }
                    else
                    {
                        coteTvaMap.put(BigDecimal.valueOf(19).setScale(2, BigDecimal.ROUND_HALF_UP), "A");
                    }
                    coteTvaMap.put(BigDecimal.valueOf(9).setScale(2, BigDecimal.ROUND_HALF_UP), "B");
                    coteTvaMap.put(BigDecimal.valueOf(5).setScale(2, BigDecimal.ROUND_HALF_UP), "C");
                    coteTvaMap.put(BigDecimal.valueOf(0).setScale(2, BigDecimal.ROUND_HALF_UP), "D");
                }
                break;
            case FP700:
            case WP50:
            case WP500:
            case DP150:
            case FP800:
            case FP650:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
            case FMP350:
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case PR200:
            case PR600:
            case DAISYPM:
                // This group uses digit symbols and does not depend on the date: 19, 9, 5 and 0
                // map to 1 to 4. Each symbol is among those getPrinterVats lists for the same ids.
                coteTvaMap = new HashMap<>();
                coteTvaMap.put(BigDecimal.valueOf(19).setScale(2, BigDecimal.ROUND_HALF_UP), "1");
                coteTvaMap.put(BigDecimal.valueOf(9).setScale(2, BigDecimal.ROUND_HALF_UP), "2");
                coteTvaMap.put(BigDecimal.valueOf(5).setScale(2, BigDecimal.ROUND_HALF_UP), "3");
                coteTvaMap.put(BigDecimal.valueOf(0).setScale(2, BigDecimal.ROUND_HALF_UP), "4");
                break;
        }

        return coteTvaMap;
    }

    /**
     * @param printerType
     * @return HashMap paymentType (int) to letter
     */
    public static HashMap<Integer, String> getDefaultPayMap(int printerType)
    {
        // Keys 1 to 6 are the payment method numbers that getMetodaPlataSymbol is asked for, and
        // the values are each model group's own codes. Every code here lies in the range
        // getPayMethodRange gives for the same id. Unlisted ids, such as DPP250 or TELTARIA_POS,
        // get null.
        HashMap<Integer, String> payMap = null;
        switch (printerType)
        {
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case PR200:
            case PR600:
            case DAISYPM:
                payMap = new HashMap<>();
                payMap.put(1, "3");
                payMap.put(2, "1");
                payMap.put(3, "7");
                payMap.put(4, "4");
                payMap.put(5, "6");
                payMap.put(6, "8");
                break;
            case FP650:
            case FP800:
            case WP50:
            case WP500:
            case DP150:
            case FP700:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
			case FMP350:
            case TRM20:
                payMap = new HashMap<>();
                payMap.put(1, "0");
                payMap.put(2, "1");
                payMap.put(3, "2");
                payMap.put(4, "3");
                payMap.put(5, "5");
                payMap.put(6, "6");
                break;
            case DP25:
            case DP05:
            case FMP10:
            case DP45:
                payMap = new HashMap<>();
                payMap.put(1, "P");
                payMap.put(2, "D");
                payMap.put(3, "C");
                payMap.put(4, "J");
                payMap.put(5, "I");
                payMap.put(6, "K");
                break;
        }
        return payMap;
    }

    /**
     * @param printerType
     * @return barcodes types as a map with name as key and code as value
     */
    public static HashMap<String, Character> getBarcodesMap(int printerType)
    {
        // Keys are localized resource strings, so they change with the device language. This needs
        // TeltariaPosApp's context to be available. Ids without a case get null.
        HashMap<String, Character> barcodes = null;
        switch (printerType)
        {
            case FP650:
            case FP800:
            case WP50:
            case WP500:
            case DP150:
            case FP700:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
            case FMP350:
                barcodes = new HashMap<>();
                // Each call builds a new map and fetches each name again from resources. The
                // character values are what the model group expects, and only the key text changes
                // with the device language.
                barcodes.put(TeltariaPosApp.getContext().getResources().getString(R.string.barcode_ean8), '1');
                barcodes.put(TeltariaPosApp.getContext().getResources().getString(R.string.barcode_ean13), '2');
                barcodes.put(TeltariaPosApp.getContext().getResources().getString(R.string.barcode_code128), '3');
                barcodes.put(TeltariaPosApp.getContext().getResources().getString(R.string.barcode_qrcode), '4');
                barcodes.put(TeltariaPosApp.getContext().getResources().getString(R.string.barcode_code2of5), '5');
                break;
        }
        return barcodes;
    }

    /**
     * @param printerType
     * @param documentType
     * @param currentLanguage
     * @return default file format from the assets, or null if it can't be read
     */
    public static FileFormat getDefaultDocFormat(int printerType,int documentType, String currentLanguage)
    {
        String assetName;
        // null for an unknown document type. String.format then writes the text "null" into the
        // name, and opening that asset fails unless such a file exists.
        String documentName = getDocumentName(documentType);

        // Worked example: DOC_BON with FP700 and language "en" gives "t_bon_FP700_en". Ids sharing
        // a model string share files; WP500 reads the WP50 assets and DP25GPRS reads the DP25
        // ones.
        assetName = String.format("t_%s_%s_%s", documentName, getPrinterModel(printerType), currentLanguage);
        InputStream fin = null;
        try
        {
            // The "formats/" folder is added only for opening. FileFormat.path keeps the bare
            // asset name.
            fin = TeltariaPosApp.getContext().getAssets().open("formats/" + assetName);
            return getFileFormat(assetName, fin);
        }
        catch (IOException e)
        {
            // A missing asset and a read failure both end here, so callers cannot tell them apart,
            // and getFormatFileName passes the null on.
            return null;
        }
        finally
        {
            // Runs whether the parse succeeded or not. A failure while closing is ignored so it
            // cannot replace the result already being returned.
            if (fin != null)
            {
                try
                {
                    fin.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    public static FileFormat getFileFormat(String assetName, InputStream fin) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
        String line = reader.readLine();
        Map<String, String> formatProperties = new HashMap<>();
        if (line != null && line.trim().equals("/*"))
        {
            while (true)
            {
                line = reader.readLine();
                if (line == null || line.trim().equals("*/")) break;
                int p = line.indexOf(" ");
                if (p > -1)
                {
                    // The value begins at the space itself, so "@title Receipt" stores key
                    // "@title" and value " Receipt" with its leading space. A line starting with a
                    // space gets an empty key.
                    formatProperties.put(line.substring(0, p), line.substring(p));
                }
            }
        }
        // Closing the reader also closes fin. getDefaultDocFormat's finally block then calls close
        // on that stream a second time.
        reader.close();
        return getFileFormat(assetName, formatProperties);
    }

    public static FileFormat getFileFormat(String assetName, Map<String, String> formatProperties) {
        FileFormat fileFormat = new FileFormat();
        fileFormat.path = assetName;
        if (formatProperties.size() == 0)
        {
            //no properties -> use assetName as title
            fileFormat.title = assetName;
        }
        else
        {
            if (formatProperties.containsKey("@title"))
                fileFormat.title = formatProperties.get("@title");
            if (formatProperties.containsKey("@description"))
                fileFormat.description = formatProperties.get("@description");
        }
        return fileFormat;
    }

    @Override
    public String getDeviceName()
    {
        return printerName;
    }

    @Override
    public String getDeviceAddress()
    {
        return deviceAddress;
    }

    @Override
    public int getConnectionType()
    {
        return connectionType;
    }

    @Override
    public void setDeviceName(String deviceName)
    {
        this.printerName = deviceName;
    }

    @Override
    public void setDeviceAddress(String deviceAddress)
    {
        this.deviceAddress = deviceAddress;
    }

    /**
     * @param printerType
     * @return the string resource for configurari_completati_litera_si_numele_metodei
     */
    public static int getCustomPaymethodInfo(int printerType)
    {
        // Returns a string resource id for the configuration hint, with one text for the
        // digit-code models and another for the letter-code models. Every other id gives -1, which
        // is not a valid resource id, so callers must test for it.
        switch (printerType)
        {
            case FP650:
            case FP800:
            case WP50:
            case WP500:
            case DP150:
			case FMP350:
            case FP700:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
                return R.string.configurari_completati_litera_si_numele_metodei_fp700;
            case DP45:
            case DP25:
            case DP05:
            case FMP10:
                return R.string.configurari_completati_litera_si_numele_metodei;
        }
        return -1;
    }

    public static String getDefaultTcpPort(int printerType)
    {
        // Unlisted ids get an empty string, never null, so callers should test for emptiness. The
        // value is text, ready for a port field, and is not parsed here.
        String port = "";
        switch (printerType)
        {
            case FP800:
            case FP700:
            case WP500:
            case DP150:
            case FP650:
            case DP45GPRS:
            case DP25GPRS:
                port = "3999";
                break;
            case TRM20:
                port = "8000";
                break;
            case PR200:
            case PR600:
                port = "8888";
                break;
            case ODP333:
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
                port = "9100";
                break;
        }
        return port;
    }

    public static String getDocumentName(int documentType)
    {
        String documentName;
        // Any other id gives null.
        switch (documentType)
        {
            case Document.DOC_FACTURA:
                documentName = "factura";
                break;
            case Document.DOC_BON:
                documentName = "bon";
                break;
            case Document.DOC_CHITANTA:
                documentName = "chitanta";
                break;
            case Document.DOC_COMANDA:
                documentName = "comanda";
                break;
            case Document.DOC_AVIZ:
                documentName = "aviz";
                break;
            default:
                return null;
        }

        return documentName;
    }

    public static int getHeaderFooterInfo(int printerType)
    {
        // Covers the same two model groups as getCustomPaymethodInfo, each with its own resource
        // text. Every other id returns -1.
        switch (printerType)
        {
            case FP650:
            case FP800:
            case WP50:
            case WP500:
            case DP150:
			case FMP350:
            case FP700:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
                return R.string.configurari_completati_optiunea_fp700;
            case DP45:
            case DP25:
            case DP05:
            case FMP10:
                return R.string.configurari_completati_optiunea;
        }
        return -1;
    }

    public static String[] getPayMethodRange(int printerType)
    {
        String[] rg = null;

        // Lists the codes a model accepts for a payment method: letters for the first two groups
        // and digits for the rest, starting at 0 or at 1 depending on the group. Unlisted ids get
        // null.
        switch (printerType)
        {
            case FMP10:
            case DP25:
            case DP05:
                rg = new String[]{"P", "N", "D", "C", "I", "J", "K", "L"};
                break;
            case DP45:
                rg = new String[]{"P", "N", "D", "C", "I", "J", "K", "L"};
                break;
            case FP700:
            case FP800:
            case WP50:
            case WP500:
            case DP150:
            case FMP350:
            case FP650:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
            case TRM20:
            case DAISYPM:
                rg = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8",};
                break;
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case PR200:
            case PR600:
                rg = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"};
                break;

        }

        return rg;
    }

    /**
     * Unknown ids, including TELTARIA_POS, fall back to the app logo rather than failing.
     */
    public static int getPrinterImage(int printerType)
    {
        switch (printerType)
        {
            case DP25:
                return R.drawable.printer_dp25_s;
            case DP05:
                return R.drawable.printer_dp05_s;
            case FMP10:
                return R.drawable.printer_fmp10_s;
            case DPP250:
                return R.drawable.printer_dpp250;
            case DPP350:
                return R.drawable.printer_dpp350;
            case BPT3:
                return R.drawable.printer_bpt3_s;
            case BIRCHPOS:
                return R.drawable.printer_brs58_s;
            case ZEBRAIMZ320:
                return R.drawable.printer_zbimz320_s;
            case ZEBRARW420:
                return R.drawable.printer_zbrw420_s;
            case TELTARIA58BT:
                return R.drawable.printer_brs58_s;
            case RONGTARPP200:
                return R.drawable.printer_rpp200;
            case DP45:
                return R.drawable.printer_dp45_s;
            case FP700:
                return R.drawable.printer_fp700_s;
            case WP50:
                return R.drawable.printer_wp50_s;
            case WP500:
                return R.drawable.printer_wp500_s;
            case DP150:
                return R.drawable.printer_dp150_s;
            case FP800:
                return R.drawable.printer_fp800_s;
            case FP650:
                return R.drawable.printer_fp650_s;
            case DP45GPRS:
                return R.drawable.printer_dp45gprs_s;
            case DP25GPRS:
                return R.drawable.printer_dp25gprs_s;
            case DP05GPRS:
                return R.drawable.printer_dp05gprs_s;
			case FMP350:
                return R.drawable.printer_fmp350_s;
            case ODP333:
                return R.drawable.printer_odp333_s;
            case CK3F:
                return R.drawable.printer_ck3f_s;
            case CQ3XF:
                return R.drawable.printer_cq3xf_s;
            case CBIGPLUS:
                return R.drawable.printer_cbp_s;
            case PR200:
                return R.drawable.printer_pr200_s;
            case PR600:
                return R.drawable.printer_pr600_s;
            case DPP450:
                return R.drawable.printer_dpp450;
            case DAISYPM:
                return R.drawable.printer_dpm_s;
            default : return R.drawable.logo;
        }
    }

    /**
     * @param printerType
     * @return printer model used in file names
     */
    public static String getPrinterModel(int printerType) {
        // Gives the model part of asset names used by getDefaultDocFormat. Several ids share a
        // string, for example WP50 and WP500 both give "WP50", so they share the same format
        // files. TELTARIA_POS is not listed and gets null, which is why the format lookup passes
        // getBaseType() instead of type.
        switch (printerType) {
            case DP25:
            case DP25GPRS:
                return "DP25";
            case DP05:
            case DP05GPRS:
                return "DP05";
            case FMP10:
                return "FMP10";
            case DPP250:
                return "DPP250";
            case DPP350:
                return "DPP350";
            case DPP450:
                return "DPP450";
            case BIRCHPOS:
            case TELTARIA58BT:
            case RONGTARPP200:
                return "BIRCHPOS";
            case ZEBRAIMZ320:
                return "ZEBRAIMZ320";
            case ZEBRARW420:
                return "ZEBRARW420";
            case BPT3:
                return "BPT3";
            case DP45:
            case DP45GPRS:
                return "DP45";
            case FP700:
                return "FP700";
            case WP50:
            case WP500:
                return "WP50";
            case DP150:
                return "DP150";
            case FP800:
                return "FP800";
            case FP650:
                return "FP650";
            case FMP350:
                return "FMP350";
            case ODP333:
                return "ODP333";
            case CK3F:
                return "CK3F";
            case CQ3XF:
                return "CQ3XF";
            case CBIGPLUS:
                return "CBP";
            case TRM20:
                return "TRM20";
            case PR200:
                return "PR200";
            case PR600:
                return "PR600";
            case DAISYPM:
                return "CBP";
        }
        return null;
    }

    /**
     * @param printerType
     * @return printer prefix ex. for DP25 is DP-25
     */
    public static String getPrinterPrefix(int printerType) {
        // Some ids share a prefix: DP25 and DP25GPRS both give "DP-25", and the three DPP ids give
        // "DPP". Ids without a case, TELTARIA_POS among them, get null.
        switch (printerType) {
            case DP25:
            case DP25GPRS:
                return "DP-25";
            case DP05:
            case DP05GPRS:
                return "DP-05";
            case DP45:
            case DP45GPRS:
                return "DP-45";
            case FMP10:
            case FMP350:
                return "FMP";
            case DPP250:
            case DPP350:
            case DPP450:
                return "DPP";
            case BIRCHPOS:
                return "BIRCH";
            case TELTARIA58BT:
                return "PRINTER001";
            case RONGTARPP200:
                return "RPP";
            case ZEBRAIMZ320:
            case ZEBRARW420:
                return "ZEBRA";
            case FP800:
                return "FP-800";
            case FP650:
                return "FP-650";
            case FP700:
                return "FP-700";
            case WP50:
                return "WP-50";
            case WP500:
                return "WP-500";
            case DP150:
                return "DP-150";
            case PR200:
                return "PR-200";
            case PR600:
                return "PR-600";
            case ODP333:
                return "ODP";
            case CK3F:
                return "K3-F";
            case CQ3XF:
                return "Q3X-F";
            case CBIGPLUS:
                return "BP";
            case TRM20:
                return "M20";
            case DAISYPM:
                return "DAISY";

        }
        return null;
    }

    /**
     * @param printerType
     * @return vat symbols of the printer
     */
    public static String[] getPrinterVats(int printerType) {
        // For each listed id the array length equals vatRatesNr for that id, 4 or 6, and both
        // methods list the same ids. Unlisted ids get null here and 0 there.
        String[] vats = null;
        switch (printerType) {
            case DP25:
            case DP05:
            case FMP10:
            case DP45:
                vats = new String[]{"A", "B", "C", "D"};
                break;
            case DAISYPM:
                vats = new String[]{"1", "2", "3", "4"};
                break;
            case FP700:
            case WP50:
            case WP500:
            case DP150:
            case FP800:
            case FP650:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
            case FMP350:
                vats = new String[]{"1", "2", "3", "4", "5", "6"};
                break;
            case TRM20:
                vats = new String[]{"A", "B", "C", "D", "E", "F"};
                break;
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case PR200:
            case PR600:
                vats = new String[]{"1", "2", "3", "4", "5", "6"};
                break;

        }
        return vats;
    }

    /**
     * Lists the same five ids that supportsSpecialReports accepts, with one prompt text for two of
     * the models and another for the other three. Every other id returns -1.
     */
    public static int getSpecialReportText(int printerType) {
        switch (printerType) {
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
                return R.string.rapoarte_introducere_nr_raport_special;
			case PR600:
			case PR200:
				return R.string.rapoarte_introducere_nr_raport_special_partner;
        }
        return -1;
    }

    /**
     * @param printerType
     * @param connectionType connection type flags
     * @return true if all given connection flags are supported by the printer
     */
    public static boolean hasConnectionType(int printerType, int connectionType) {
        // A set passes only when each of its bits is in the model's mask. Example with mask 0x4d:
        // 0x05 & 0x4d is 0x05, so it passes; 0x12 & 0x4d is 0, not 0x12, so it fails. An empty set
        // (0) passes for any listed model, while unlisted ids, TELTARIA_POS among them, always get
        // false.
        switch (printerType) {
            case DP25:
            case DP05:
            case FMP10:
            case DPP250:
            case DPP350:
            case BIRCHPOS:
            case ZEBRARW420:
            case ZEBRAIMZ320:
            case TELTARIA58BT:
            case RONGTARPP200:
            case DP45:
            case DPP450:
                return (connectionType & 0x4d) == connectionType;
            case BPT3:
            case ODP333:
            case TRM20:
            case DAISYPM:
                return (connectionType & 0x4c) == connectionType;
            case FP700:
            case FP800:
            case FP650:
			case FMP350:
            case CK3F:
            case CQ3XF:
                return (connectionType & 0x10) == connectionType;
            case WP50:
            case WP500:
            case DP150:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
                return (connectionType & 0x5d) == connectionType;
            case CBIGPLUS:
                return (connectionType & 0x5c) == connectionType;
            case PR200:
            case PR600:
                return (connectionType & 0x5a) == connectionType;
        }
        return false;
    }

    /**
     * @param printerType
     * @return true for printers that are considered "Fiscal"
     */
    public static boolean isFiscal(int printerType) {
        // Covers all fiscal model groups, including the models with letter codes and those with
        // digit codes. The DPP, Zebra and 58 mm models and TELTARIA_POS fall to the default and
        // get false.
        switch (printerType) {
            case FP650:
            case FP800:
            case WP50:
            case WP500:
            case DP150:
			case FMP350:
            case FP700:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
            case DP45:
            case DP25:
            case DP05:
            case FMP10:
            case DAISYPM:
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case TRM20:
            case PR200:
            case PR600:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param printerType
     * @return true if printer can print a duplicate
     */
    public static boolean supportsPrintDuplicate(int printerType) {
        // Limited to the letter-code models and three of the digit-code models. Every other id,
        // including TELTARIA_POS, returns false.
        switch (printerType) {
            case DP45:
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case DP25:
            case DP05:
            case FMP10:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param printerType
     * @return whether printer supports a logo number
     */
    public static boolean supportsLogoNr(int printerType) {
        // True for the same three models that showPrintElectronicJournalWarning accepts. These ids
        // are the only ones that use the logoNr field.
        switch (printerType) {
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param printerType
     * @return whether to show the electronic journal print warning
     */
    public static boolean showPrintElectronicJournalWarning(int printerType) {
        switch (printerType) {
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
                return true;
            default:
                return false;
        }
    }
    /**
     * @param printerType
     * @return true if printer has number download
     */
    public static boolean supportsAnafNumberDownload(int printerType) {
        // The explicit false cases and the fallback after the switch give the same answer. Only
        // the first group decides the result, so adding an id to the false list changes nothing.
        switch (printerType) {
            case FP650:
            case FP800:
            case WP50:
            case WP500:
            case DP150:
			case FMP350:
            case FP700:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
                return true;
            case DP45:
            case DP25:
            case DP05:
            case FMP10:
            case DAISYPM:
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case TRM20:
                return false;
        }
        return false;
    }

    /**
     * @param printerType
     * @return true if printer has EF number and date download
     */
    public static boolean supportsAnafPeriodDownload(int printerType) {
        // Adds three models to the group that supportsAnafNumberDownload accepts. The listed false
        // cases fall through to default and behave like any unknown id.
        switch (printerType) {
            case FP650:
            case FP800:
            case WP50:
            case WP500:
            case DP150:
			case FMP350:
            case FP700:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
                return true;
            case DAISYPM:
            case DP45:
            case DP25:
            case DP05:
            case FMP10:
            case TRM20:
            default:
                return false;
        }
    }

    /**
     * @param printerType
     * @return true if printer has CIF on client fields
     */
    public static boolean supportsClientCIF(int printerType)
    {
        // True for two separate model groups. The explicit false list and the fallback after the
        // switch both give false, so ids outside the two groups never get true.
        switch (printerType)
        {
            case FP650:
            case FP800:
            case WP50:
            case WP500:
            case DP150:
			case FMP350:
            case FP700:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
                return true;
            case DP45:
            case DP25:
            case DP05:
            case FMP10:
            case DAISYPM:
            case TRM20:
                return false;
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case PR200:
            case PR600:
                return true;
        }
        return false;
    }

    /**
     * @param printerType
     * @return true if printer can print special reports
     */
    public static boolean supportsSpecialReports(int printerType) {

        // Lists the same ids that getSpecialReportText gives a real resource for, so the prompt it
        // returns is never -1 when this is true.
        switch (printerType) {
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case PR200:
            case PR600:
                return true;
        }
        return false;
    }

    /**
     * @param printerType
     * @return true if printer can set vat rates
     */
    public static boolean supportsVatRateChange(int printerType) {
        // Lists the ids whose getDefaultVatMap is non-null, except the five digit-code models
        // CK3F, CQ3XF, CBIGPLUS, PR200, PR600 and DAISYPM. Those have a default map but return
        // false here.
        switch (printerType) {
            case DP25:
            case DP05:
            case FMP10:
            case DP45:
            case TRM20:
            case FP700:
            case WP50:
            case WP500:
            case DP150:
            case FP800:
            case FP650:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
            case FMP350:
                return true;
        }
        return false;
    }

    /**
     * @param printerType
     * @return number of vat rates of the printer
     */
    public int vatRatesNr(int printerType) {
        // An instance method that reads only its argument and never the instance's type or
        // baseType. Calling it on a printer therefore gives a result only for the id passed in.
        switch (printerType) {
            case DP25:
            case DP05:
            case FMP10:
            case DAISYPM:
            case DP45:
                return 4;
            case FP700:
            case WP50:
            case WP500:
            case DP150:
            case FP800:
            case FP650:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
            case FMP350:
            case TRM20:
            case CK3F:
            case CQ3XF:
            case CBIGPLUS:
            case PR200:
            case PR600:
                return 6;
        }
        return 0;
    }

    /**
     * @param printerType
     * @return true if printer has period vat rates available
     */
    public static boolean supportsVatRatesPeriodReport (int printerType) {
        // Only the four letter-code models return true. Every other id, including their GPRS ids,
        // gets false.
        switch (printerType) {
            case DP45:
            case DP25:
            case DP05:
            case FMP10:
                return true;
        }
        return false;
    }

    /**
     * @param printerType
     * @return true if printer can set parameters
     */
    public static boolean supportsSettingParameters(int printerType) {

        // Limited to the ten-id group that also shares the fp700 resource texts above. Every other
        // id gets false.
        switch (printerType) {
            case FP700:
            case WP50:
            case WP500:
            case DP150:
            case FP800:
            case FP650:
            case DP45GPRS:
            case DP25GPRS:
            case DP05GPRS:
            case FMP350:
                return true;
        }
        return false;
    }
}
