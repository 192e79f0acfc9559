/*
 * Turns plain text, tagged text and bitmaps into printer bytes and sends them to the output stream
 * passed to the constructor; every block sent through write starts with ESC @. Tagged text is
 * scanned byte by byte by parseTagedText, which copies ordinary bytes and hands each {name} tag to
 * execFunc to append command bytes; the finished array then goes through write. A failed write, an
 * unknown encoding or a parse error returns false and leaves code -6 and a message in
 * lastCmdErrorCode and lastErrorMessage for the caller to read. loadLogo packs a bitmap into
 * one-bit bytes with getImageBytes before writing it.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.BluetoothConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;

public class Birch implements MobilePrinter{
    private final MobilePrinterController printerController;
    private final OutputStream outputStream;
    /**
     * Together with lastErrorMessage this describes the most recent failure only; a successful
     * call does not clear either field, so both can still hold an older error.
     */
    private int lastCmdErrorCode;
    private String lastErrorMessage;
    private String lastData;
    /**
     * Keeps the controller for the connection check in loadLogo and the output stream that every
     * write goes to.
     */
    public Birch(MobilePrinterController printerController, InputStream inputStream, OutputStream outputStream){
        this.printerController=printerController;
        this.outputStream=outputStream;
    }



    @Override
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    public String getLastData() {
        return lastData;
    }

    @Override
    public int getLastCmdErrorCode() {
        return lastCmdErrorCode;
    }

    @Override
    public String getErrorFromStatus() {
        StringBuilder stringBuilder= new StringBuilder();
        return String.valueOf(stringBuilder);
    }

    @Override
    public final synchronized void stop() {

    }

    /**
     * Probes the link by writing four zero bytes straight to the stream, without the ESC @ prefix;
     * true only means the write did not throw, not that the printer answered.
     */
    @Override
    public boolean isProtocolEnabled() {
        byte[] b=new byte[4];
        try {
            this.outputStream.write(b);
        }catch (IOException e){
            Log.i("isProtocolEnabled","error write");
            this.lastCmdErrorCode= -6;
            this.lastErrorMessage= String.format(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_write_error),e.getMessage());
            return false;
        }
        return true;
    }

    public boolean write(byte[] data) {
        return this.write(data, 0, data.length);
    }
    /**
     * Copies length bytes of data, starting at offset, in behind the two header bytes and sends
     * them in one write; an IOException is logged, recorded as -6 with the formatted resource
     * message, and returned as false.
     */
    public boolean write(byte[] data, int offset, int length) {
        // every block is preceded by ESC @ (printer initialization)
        byte[] result=new byte[data.length+2];
        result[0]=27;
        result[1]=64;
        System.arraycopy(data, offset, result, 2, length);
        try {
            this.outputStream.write(result);
            // Flushing here means the block is not left sitting in a buffered stream once the
            // method has returned true.
            this.outputStream.flush();
        } catch (IOException e) {
            Log.i("write","error write");
            this.lastCmdErrorCode = -6;
            this.lastErrorMessage = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_write_error), e.getMessage());
            return false;
        }

        return true;
    }
    /**
     * Only the low eight bits of ch are sent, still behind ESC @; for example 266 goes out as the
     * single byte 10.
     */
    public boolean write(int ch) {
        byte[] data = new byte[]{(byte)ch};
        return this.write(data, 0, 1);
    }

    @Override
    public boolean printText(String funcPrint) {
        // Null text returns false without setting any error field; other text is encoded with the
        // platform default charset.
        return funcPrint!=null&&this.write(funcPrint.getBytes());
    }

    @Override
    public boolean printText(String funcPrint,  String encoding) {
        if(funcPrint==null){
            return false;
        }
        byte[] data=null;
        try{
            data=funcPrint.getBytes(encoding);
        }catch (UnsupportedEncodingException e){
            this.lastCmdErrorCode= -6;
            this.lastErrorMessage="Unsuported encoding";
            return false;
        }

        return this.write(data);
    }

    /**
     * Mutable holder for the ESC ! mode byte, so execFunc can build on it from one tag to the
     * next; each parseTagedText call starts a new one at 0.
     */
    class ParseState{
        public byte mode;
    }
    /**
     * Parser states: outside a tag, reading the tag name, and reading parameters after ':'.
     */
    static int STATE_NOT_FUNC=0;
    static int STATE_IN_FUNC=1;
    static int STATE_IN_PARAM=2;

    /**
     * Tag syntax is {name} or {name:param,param}, matched as single bytes.
     */
    static byte FUNC_BEGIN='{';
    static byte FUNC_END='}';
    static byte FUNC_DELIM=':';
    static byte PARAM_DELIM=',';

    /**
     * Outside a tag each byte is copied to the result until '{'; inside, bytes build the name
     * until ':' and after that the current parameter, ',' closes a parameter, and '}' runs
     * execFunc and goes back to copying. A second '{' before '}' throws ParseException at its
     * index, and a '}' outside a tag is copied as plain text. For example "A{b}B" yields 'A', 27,
     * 33, 8, 'B'.
     */
    private byte[] parseTagedText(byte[] text) throws ParseException {
        ArrayList<String > notFuncText=new ArrayList<String >(4);
        int state=STATE_NOT_FUNC;
        ByteArrayList result=new ByteArrayList();
        ParseState parseState=new ParseState();
        parseState.mode=0;
        String currentParam="";
        String currentFunc="";
        for (int i=0;i<text.length;i++){
            byte b=text[i];
            if(state==STATE_NOT_FUNC){
                if(b==FUNC_BEGIN){
                    state=STATE_IN_FUNC;
                }else{
                    result.add(b);
                }
            }else{
                if(b==FUNC_BEGIN){
                    throw new ParseException("Unclosed parentheses",i);
                }else if(b==FUNC_END){
                    // The last parameter has no ',' after it, so it is added here; an empty one is
                    // skipped at this point but kept when it comes before ','.
                    if(currentParam.length()>0){
                        notFuncText.add(currentParam);
                    }
                    execFunc(result,parseState,currentFunc,notFuncText,i);
                    // A new list for each tag keeps one tag's parameters from carrying over into
                    // the next.
                    notFuncText=new ArrayList<String>();
                    state=STATE_NOT_FUNC;
                    currentParam="";
                    currentFunc="";
                }else if(b==FUNC_DELIM){
                    state=STATE_IN_PARAM;
                }else if(b== PARAM_DELIM){
                    notFuncText.add(currentParam);
                    currentParam="";
                }else if(state==STATE_IN_PARAM){
                    // Each byte becomes one char, so only names made of single-byte characters,
                    // such as "b" or "center", can match a case in execFunc.
                    currentParam=currentParam+(char)b;
                }else if(state==STATE_IN_FUNC){
                    currentFunc=currentFunc+(char)b;
                }
            }
        }
        return result.getContents();
    }

    /**
     * Appends the command bytes for one tag name; an unknown name throws ParseException that
     * carries the index of the closing '}'. The tags s, b, h, w and u OR a bit into
     * parseState.mode and emit ESC ! with the combined value, so styles add up until reset; for
     * example {b} then {u} gives 27 33 8 and then 27 33 136.
     */
    private void execFunc(ByteArrayList result, ParseState parseState, String func, ArrayList<String> params, int i) throws ParseException, NumberFormatException {

        switch (func){
            case "s":
                result.add((byte) 27);
                result.add((byte) 33);
                parseState.mode|=1;
                result.add(parseState.mode);
                return;

            case "b":
                result.add((byte) 27);
                result.add((byte) 33);
                parseState.mode|=8;
                result.add(parseState.mode);
                return;

            case "h":
                result.add((byte) 27);
                result.add((byte) 33);
                parseState.mode|=16;
                result.add(parseState.mode);
                return;

            case "w":
                result.add((byte) 27);
                result.add((byte) 33);
                parseState.mode|=32;
                result.add(parseState.mode);
                return;

            case "u":
                result.add((byte) 27);
                result.add((byte) 33);
                parseState.mode|=128;
                result.add(parseState.mode);
                return;

            // Clears every bit set so far and sends ESC ! 0, which is the only way to drop a style
            // within one text.
            case "reset":
                result.add((byte) 27);
                result.add((byte) 33);
                parseState.mode=0;
                result.add(parseState.mode);
                return;

            // Alignment is ESC a followed by 0, 1 or 2 for left, center or right.
            case "left":
                result.add((byte) 27);
                result.add((byte) 97);
                result.add((byte) 0);
                return;

            case "center":
                result.add((byte) 27);
                result.add((byte) 97);
                result.add((byte) 1);
                return;

            case "right":
                result.add((byte) 27);
                result.add((byte) 97);
                result.add((byte) 2);
                return;

            // A line feed byte, 10.
            case "br":
                result.add((byte) 10);
                return;

            case "logo":
                byte[] logo=new byte[]{};
                result.addAll(logo);
                return;

            // Both cut tags send two bytes and, unlike ESC ! and ESC a, no parameter byte.
            case "pcut":
                result.add((byte) 27);
                result.add((byte) 109);
                return;

            case "cut":
                result.add((byte) 27);
                result.add((byte) 105);
                return;
            default:
                throw new ParseException(String.format("Invalid function name:%s,position:%s",func,i),i);

        }
    }

    /**
     * write already flushes after each block and this class keeps no buffer, so there is nothing
     * left to send here.
     */
    @Override
    public void flush() {

    }

    /**
     * The whole text is parsed before anything is sent, so one bad tag anywhere means nothing is
     * printed; the error is logged with its stack trace and recorded as -6 with the exception
     * message.
     */
    @Override
    public boolean printTaggedText(String funcPrint) {
        if(funcPrint==null){
            return false;
        }
        byte[] data=null;
        try{
            data=parseTagedText(funcPrint.getBytes());
        }catch (ParseException|NumberFormatException e){
            e.printStackTrace();
            Log.i("DPP250_parse",String.format("Error message:%s",e.getMessage()));
            this.lastCmdErrorCode = -6;
            this.lastErrorMessage = e.getMessage();
            return false;
        }

        return this.write(data);
    }

    @Override
    public boolean printTaggedText(String funcPrint, String coding) {
        if(funcPrint==null){
            return false;
        }
        byte[] data=null;
        try{
            data=parseTagedText(funcPrint.getBytes(coding));
        }catch (ParseException|NumberFormatException|UnsupportedEncodingException e){
            Log.i("DPP250_parse",e.getMessage());
            this.lastCmdErrorCode = -6;
            this.lastErrorMessage = e.getMessage();
            return false;
        }

        return this.write(data);
    }

    /**
     * Each pixel's RGB average is inverted, and a value above 128 sets a bit, so a pixel averaging
     * 126 or darker is set while 127 or lighter is not. Width and height are rounded up to
     * multiples of 8, with padding bits left at 0; a 10x10 bitmap gives 16 columns of 16 bits, 2
     * bytes per column, 32 bytes in all.
     */
    public byte[] getImageBytes(Bitmap bitmap, boolean isBitmap){
        int imageHeight= bitmap.getHeight();
        int imageWidth= bitmap.getWidth();
        int heightPixels = (imageHeight + 7) / 8;
        int widthBytes = (imageWidth + 7) / 8;
        ByteArrayList byteArrayList=new ByteArrayList();
        byte[] imageData =  new byte[]{};
        byteArrayList.addAll(imageData);

        int[] pix = new int[imageWidth * imageHeight];
        bitmap.getPixels(pix, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        byte a=0;
        int bitPosition=0;
        // pixels are packed column by column, 8 vertical pixels per byte, most significant bit first
        for(int bitCol = 0; bitCol < widthBytes*8; ++bitCol) {
            // The row count is a multiple of 8, so each column ends exactly on a byte boundary and
            // no byte mixes two columns.
            for(int y = 0; y < heightPixels*8; ++y) {
                if(bitCol < imageWidth && y < imageHeight){
                    int index = y*imageWidth+bitCol;
                    if(index<pix.length){
                        int gray = 255-((Color.red(pix[index])+Color.green(pix[index])+Color.blue(pix[index]))/3);
                        if(gray>128){
                            a|= (byte) (1<<(7-bitPosition));
                        }
                    }
                }

                bitPosition++;
                // After eight bits the byte is stored and the accumulator starts again at 0.
                if(bitPosition>7){
                    byteArrayList.add(a);
                    a=0;
                    bitPosition=0;
                }
            }
        }
        return byteArrayList.getContents();
    }

    /**
     * The packed image goes out through write, so it also starts with ESC @. A failed write
     * returns false before the connection check; otherwise the controller is marked disconnected
     * whenever its connection is not a BluetoothConnection.
     */
    @Override
    public boolean loadLogo(Bitmap logoBmp) {

        byte[] data=getImageBytes(logoBmp,true);
        boolean success= write(data,0,data.length);
        if(!success){
            return false;
        }
        if (!(printerController.getPrinterConnection() instanceof BluetoothConnection)){
            printerController.setPrinterDisconnected();
        }
        return true;
    }

    @Override
    public int getLogoHeight() {
        // Reports a logo height of 0 in all cases.
        return 0;
    }

    @Override
    public boolean start() {
        // Needs no set-up, so starting always succeeds.
        return true;
    }
}
