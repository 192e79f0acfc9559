/*
 * Shows a dialog listing the printers held by PrinterService and reports the user's pick through a
 * callback. Building the object creates and shows the dialog at once; a row click passes the
 * controller at that position, together with the state of the remember checkbox, to
 * AfterChooseCallback and then closes the dialog. The adapter reads PrinterService.getPrinters()
 * on every call, so the rows show whatever that list holds when they are drawn.
 */
package com.teltaria.sedonapos.printer;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;

public class ChoosePrinterDialog {
    /**
     * Receives the chosen controller and whether the remember box was ticked; called once per
     * click, just before the dialog closes.
     */
    public interface AfterChooseCallback {
        void afterChoose(PrinterController controller, boolean remember);
    }

    public ChoosePrinterDialog(final Context context, final AfterChooseCallback afterChooseCallback) {
        final Dialog alert = new Dialog(context, R.style.ThemeDialogCustom);
        alert.setContentView(R.layout.activity_printers_choose_dialog);
        final CheckBox checkBox = (CheckBox) alert.findViewById(R.id.choose_printer_rememeber);
        // Tapping the label flips the checkbox, so the text works as part of it.
        alert.findViewById(R.id.choose_printer_rememeber_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        ListView chosePrinterList = (ListView) alert.findViewById(R.id.choose_printer_list);
        chosePrinterList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return PrinterService.getPrinters().size();
            }

            @Override
            public Object getItem(int int_position) {
                return PrinterService.getPrinters().get(int_position);
            }

            @Override
            public long getItemId(int i) {
                // Every row reports id 0; the click handler uses the position, not the id.
                return 0;
            }

            @Override
            public View getView(int int_position, View convertView, ViewGroup arg2) {
                // Rows are recycled: a view is inflated only when none is offered for reuse, and
                // every field is set again on each call so no earlier printer's data remains.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_printers_choose_dialog_row, arg2, false);
                }
                PrinterController printerController = (PrinterController) getItem(int_position);
                ImageView icon = (ImageView) convertView.findViewById(R.id.printer_image);
                // TELTARIA_POS takes the image of its base type
                if (printerController.getPrinterType().type == PrinterType.TELTARIA_POS) {
                    icon.setImageResource(PrinterType.getPrinterImage(printerController.getPrinterType().baseType));
                } else {
                    icon.setImageResource(PrinterType.getPrinterImage(printerController.getPrinterType().type));
                }

                ((TextView) convertView.findViewById(R.id.printer_name_line1)).setText(printerController.getPrinterName());
                ((TextView) convertView.findViewById(R.id.printer_name_line2)).setText(printerController.getPrinterDescription());

                return convertView;
            }
        });
        chosePrinterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A null callback is allowed, in which case the click only closes the dialog; the
                // controller is looked up by row index through
                // PrinterService.getPrinterController.
                if (afterChooseCallback != null) {
                    afterChooseCallback.afterChoose(PrinterService.getPrinterController(i), ((CheckBox) alert.findViewById(R.id.choose_printer_rememeber)).isChecked());
                }
                alert.dismiss();
            }
        });
        alert.show();


    }
}
