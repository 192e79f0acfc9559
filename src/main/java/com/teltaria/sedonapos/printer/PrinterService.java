/*
 * Keeps the app's printer controllers and shares them with other devices on the local network.
 * configPrinters turns each configured PrinterType into a controller chosen by its type, fiscal
 * flag and connection code, and swaps the whole list in at once. startSharing answers UDP
 * discovery requests on SERVER_PORT and starts an embedded NanoHTTPD server on that port: it lists
 * printers, accepts documents to print, and stores documents that another device sends back. After
 * a remote print, the controller's save callback posts the document back to the sender's own
 * /updateX route, so both sides run this class. Every member is static and shares the volatile
 * printers list, which the HTTP and discovery threads read while configPrinters or removePrinter
 * replace it.
 */
package com.teltaria.sedonapos.printer;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.teltaria.sedonapos.library.BluetoothConnection;
import com.teltaria.sedonapos.library.DeviceConnection;
import com.teltaria.sedonapos.library.HttpConnection;
import com.teltaria.sedonapos.library.TcpIpConnection;
import com.teltaria.sedonapos.library.UartRs232Connection;
import com.teltaria.sedonapos.library.UsbDirectConnection;
import com.teltaria.sedonapos.library.UsbRs232Connection;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.pojos.TextDocument;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static holder for the printer list, the discovery thread and the HTTP server; it is never
 * instantiated, and init must run before any remote device can reach the printers.
 */
public class PrinterService {
    /**
     * One port serves three uses: the UDP discovery socket, the HTTP server, and the outgoing save
     * callbacks; discovery replies go to SERVER_PORT+1. The HTTP server takes this value when the
     * class is initialised, so changing it later moves discovery and callbacks but not the server.
     */
    public static int SERVER_PORT = 2661;
    /**
     * Replaced as a whole rather than edited in place, and volatile so the HTTP and UDP threads
     * see a new list as soon as it is assigned; a loop that is already running keeps walking the
     * list it started with.
     */
    private static volatile ArrayList<PrinterController> printers = new ArrayList<>();

    /**
     * Summary codes returned by getPrintingStatus. Controllers report their own states, where 1
     * means printing and both 2 and 3 count as error.
     */
    public static int PRINT_IDLE = 0;
    public static int PRINT_PRINTING = 1;
    public static int PRINT_ERROR = 2;

    /**
     * Built during class initialisation, after SERVER_PORT is set, so it binds to that port when
     * started; its routes are added in startSharing.
     */
    private static PrinterService.TeltariaServer teltariaServer = new PrinterService.TeltariaServer();

    /**
     * Controllers must exist before sharing starts, because the /printers and /print* handlers
     * look them up in the printers list.
     */
    public static void init() {
        configPrinters();
        startSharing();
    }
    /**
     * Rebuilds every controller from Manager's current PrinterType list. The old controllers are
     * stopped first, so for a moment none is running, and callers see the new set only once the
     * list is swapped in.
     */
    public static void configPrinters() {
        // Stops each controller of the previous list, so that their connections are released
        // before new controllers are made for the same devices.
        for (PrinterController printer :
                printers) {
            printer.stop();
        }
        ArrayList<PrinterController> list = new ArrayList<>();

        // TELTARIA_POS entries get a NetworkPrinterController and no DeviceConnection. Other
        // entries are split by the fiscal flag, and each fiscal one is then split again by its
        // connection code.
        for (PrinterType p : Manager.getManager().getPrinters()){
            if (p.type == PrinterType.TELTARIA_POS) {
                list.add(new NetworkPrinterController(p));
            }
            else {
                if (p.fiscal) {
                    // Code 16 is not handled by getPrinterConnection, so a fiscal printer with
                    // this code gets a controller that takes no DeviceConnection.
                    if (p.connectionType == 16) {
                        list.add(new FiscalPrintAppController(p));
                    }
                    else {
                        // getPrinterConnection returns null for an unknown code, and that null is
                        // passed on to the controller as it is.
                        list.add(new FiscalPrinterController(p, getPrinterConnection(p)));
                    }
                }
                else    {
                    list.add(new MobilePrinterController(p, getPrinterConnection(p)));
                }
            }

        }
        // A single reference assignment publishes the finished list, so readers see either the old
        // list or the complete new one and never a half-built one.
        printers = list;
    }

    /**
     * Maps the numeric connectionType to a DeviceConnection built from the same PrinterType: 1
     * Bluetooth, 2 HTTP, 4 TCP/IP, 8 USB RS-232, 32 USB direct, 64 UART RS-232.
     */
    public static DeviceConnection getPrinterConnection(PrinterType p){
        // An unset code (0) is rewritten on the PrinterType itself as 1, so the shared object
        // reads as Bluetooth from then on, not just for this call.
        if(p.connectionType==0){
            p.connectionType=1;
        }

        switch (p.connectionType) {
            case 1:
                return new BluetoothConnection(p);
            case 4:
                return new TcpIpConnection(p);
            case 8:
                return new UsbRs232Connection(p);
            case 32:
                return new UsbDirectConnection(p);
            case 64:
                return new UartRs232Connection(p);
            case 2:
                return new HttpConnection(p);
        }
        // Any other code, 16 included, yields null; the caller must cope with a controller that
        // has no connection.
        return null;
    }

    /**
     * Builds a fresh list of the controllers whose isDocSupported accepts docType. The list is
     * empty when none match, and removing from it does not touch the shared list.
     */
    public static ArrayList<PrinterController> getPrinters(int docType) {
        ArrayList<PrinterController> list = new ArrayList<>();
        for (PrinterController p : printers) {
            if (p.isDocSupported(docType)) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Looks up a controller by the PrinterType's deviceAddress, which is the value remote
     * documents carry in getPrinterAddress. A null key returns null at once, and with duplicate
     * addresses the first match in list order wins.
     */
    public static PrinterController getPrinter(String printerName) {
        if(printerName ==null ) return null;

        for (PrinterController p : printers) {
            // Compares by equals on deviceAddress, not by printerName, despite the parameter's
            // name.
            if (p.getPrinterType().deviceAddress.equals(printerName)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the live shared list, not a copy; a later configPrinters or removePrinter replaces
     * the field, so this reference then goes stale.
     */
    public static ArrayList<PrinterController> getPrinters() {
        return printers;
    }


    /**
     * Index must be within the current list's size, or get throws IndexOutOfBoundsException;
     * indexes shift after removePrinter.
     */
    public static PrinterType getPrinterType(int index) {
        return printers.get(index).getPrinterType();
    }


    /**
     * Same index rule as getPrinterType; it is positional, so it is only valid for the list seen
     * at the time of the call.
     */
    public static PrinterController getPrinterController(int index) {
        return printers.get(index);
    }

    /**
     * Reduces all controller states to one code: any error wins at once, otherwise any printing
     * gives PRINT_PRINTING, otherwise PRINT_IDLE. For example, states [1,0,2] give PRINTING after
     * the first controller and ERROR at the third; states [0,1] give PRINTING; an empty list gives
     * IDLE.
     */
    public static int getPrintingStatus(){
        int st = PRINT_IDLE;
        for (PrinterController p : printers) {
            int state = p.getPrintingState();
            // States 2 and 3 both count as error, and the break stops the scan because nothing can
            // outrank an error.
            if(state == 2
                    ||p.getPrintingState() == 3 ){
                st = PRINT_ERROR;
                break;
            }
            // A printing state does not stop the loop, so a later controller can still raise the
            // result to error.
            if( state == 1){
                st = PRINT_PRINTING;
            }

        }
        return st;
    }



    /**
     * Copy-on-write removal: the copy is edited and then published, so threads iterating the old
     * list are not disturbed. Nothing happens if no controller holds this PrinterType.
     */
    public static void removePrinter(PrinterType printerType) {
        ArrayList<PrinterController> list = new ArrayList<>(printers);
        for (PrinterController p : list) {
            // Matches by object identity, so the caller must pass the same PrinterType instance
            // the controller was built with, not an equal copy.
            if (p.getPrinterType() == printerType) {
                p.stop();
                // Removing from the list being iterated is only allowed because the loop breaks
                // right after; continuing would throw ConcurrentModificationException.
                list.remove(p);
                printers = list;
                break;
            }
        }
    }
    /**
     * Starts two network endpoints on SERVER_PORT: a background UDP thread that answers discovery
     * broadcasts, and the NanoHTTPD server with its GET and POST routes. The routes are registered
     * before the server starts, so the first request already finds them.
     */
    private static void startSharing(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One 1024-byte buffer is reused for every datagram; longer datagrams are cut off
                // at 1024 bytes.
                byte[] message = new byte[1024];

                DatagramSocket socket;
                try {
                    // If the port is already bound, for example by the thread of an earlier init,
                    // the constructor throws, this thread logs and ends, and the earlier listener
                    // keeps serving.
                    socket = new DatagramSocket(SERVER_PORT);

                }catch (SocketException se){
                    Log.i("startSharing","socket create error");
                    return;
                }
                // A single packet object is reused for every receive; its data array is the
                // message buffer above.
                DatagramPacket packet = new DatagramPacket(message,message.length);

                // Endless loop on a non-daemon thread. An IOException only logs and moves on to
                // the next receive, so the thread stays alive for the life of the process.
                while (true){
                    try {
                        // receive shrinks the packet length to the size of the last datagram, so
                        // it is reset to the full buffer each time; otherwise a longer request
                        // after a short one would be truncated.
                        packet.setLength(message.length);
                        socket.receive(packet);
                        // Datagrams from any of this device's own interface addresses are ignored,
                        // so a broadcast it sent itself is never answered.
                        if(isMyAddress(packet.getAddress().getHostAddress())) continue;
                        // Decodes only the received bytes with the platform default charset, not
                        // the whole buffer.
                        String messageRecieved = new String(packet.getData(), 0, packet.getLength());
                        // trim lets the request match even with surrounding whitespace or a
                        // trailing newline; any other text gets no reply.
                        if(messageRecieved.trim().equals("DISCOVER_SEDONAPOS_REQUEST")){
                            //send  response
                            DatagramPacket sendPacket = new DatagramPacket("DISCOVER_SEDONAPOS_RESPONSE".getBytes()
                                    ,"DISCOVER_SEDONAPOS_RESPONSE".getBytes().length
                                    ,packet.getAddress(),SERVER_PORT+1);
                            // The reply is sent to the requester's address on SERVER_PORT+1, not
                            // to its source port, so a discovering device must listen on 2662.
                            socket.send(sendPacket);
                            Log.i("PrinterService","broadcast response sent");
                        }

                    }catch (IOException ioe){
                        // A failed receive or send is only logged; the loop goes straight back to
                        // receive.
                        Log.i("startSharing","socket receive error");
                    }

                }


            }
        });
        // The thread is started before the HTTP routes are registered; the two endpoints do not
        // depend on each other.
        thread.start();
        // GET /printers returns a JSON array with one object per shareable controller, holding
        // name, description, address, baseType and fiscal. The address field is the key that the
        // /print* routes expect as the document's printer address.
        teltariaServer.get("/printers", new PrinterService.HttpRequestCallback() {
            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                try {
                    Log.i("PrinterService","Get request received");
                    JSONArray jsonArray = new JSONArray();
                    // Reads the volatile list once, so a concurrent configPrinters does not change
                    // the set used in this response.
                    for (PrinterController p : printers) {
                        PrinterType pt = p.getPrinterType();
                        Log.i("PrinterService",pt.printerName);
                        // Entries of type TELTARIA_POS are left out, so a printer this device
                        // reaches through another device is not advertised again.
                        if(pt.type != PrinterType.TELTARIA_POS) {
                            JSONObject jo = new JSONObject();
                            jo.put("name", p.getPrinterType().printerName);
                            jo.put("description", p.getPrinterType().printerDescription);
                            jo.put("address", p.getPrinterType().deviceAddress);
                            jo.put("baseType", p.getPrinterType().type);
                            jo.put("fiscal", p.getPrinterType().fiscal);

                            jsonArray.put(jo);
                        }
                    }
                    // newFixedLengthResponse without a status defaults to 200 OK; the header then
                    // sets the JSON content type. No CORS header is added here, unlike on the POST
                    // routes.
                    NanoHTTPD.Response r =  NanoHTTPD.newFixedLengthResponse(jsonArray.toString());
                    r.addHeader("Content-Type","application/json");
                    return r;

                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error get printers:%s",ex.getMessage()));
                }
                // Reached only when building the array throws; the JSON error format of the POST
                // routes is not used here.
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,"text/plain","Server error.");

            }
        });
        // POST /printbon: parse the body as a Bon, find the controller named by its printer
        // address, validate, then print. Every outcome, failures included, is sent with HTTP 200
        // and a JSON NetworkPrintResponse whose boolean marks the error, so the client must read
        // the body to tell success from failure.
        teltariaServer.post("/printbon", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                // The date pattern must match the one used in the sendSave* methods and on the
                // client, because Bon dates are sent and read with it; a date written as
                // 2024-01-31T10:00:00+0200 only parses with this pattern.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","bon received from:");
                    // NanoHTTPD puts the client's IP under the remote-addr header; it is kept so
                    // the save callback can reach the sender later.
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    // For a body that is not multipart, NanoHTTPD stores the raw body in the map
                    // under postData; parseBody must run before reading that key.
                    session.parseBody(files);
                    String jsonBon = files.get("postData");
                    // Log.i throws NullPointerException on a null message, so an empty body ends
                    // up in the outer catch.
                    Log.i("printbon",jsonBon);

                    Bon b;
                    try{
                        // A malformed body is answered with an error response here instead of
                        // falling into the generic catch, so the message names the Gson failure.
                        b = gson.fromJson(jsonBon,Bon.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    // An address that matches no deviceAddress, or a null address, gives "Printer
                    // not found".
                    PrinterController pc = getPrinter(b.getPrinterAddress());
                    if(pc ==null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Printer not found")));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    // validate returns null when the document is acceptable and an error text
                    // otherwise; printing starts only after a null result.
                    String validateError = pc.validate(b);
                    if (validateError != null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Eroare validare:"+validateError)));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    // The callback lets the controller hand the Bon back for saving; it is run by
                    // the controller, not by this handler.
                    pc.print(b, new SaveBonCallBack(){
                        @Override
                        public boolean onSave(Bon bon, boolean revalidate, boolean conditionParams) {

                            // The callback's revalidate and conditionParams flags become the
                            // saveProduse and savePlati query parameters of the POST to the
                            // sender.
                            return sendSaveBon(bon,senderIpAddress,revalidate,conditionParams);
                        }
                    });
                    // An error flag of false with a null message means the document was accepted
                    // and pc.print returned; it says nothing about the outcome of the save
                    // callback.
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(false,null)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    // Any other exception, such as a body read failure, is reported with the error
                    // flag set; the message text says get printers even though this is a print
                    // route.
                    Log.i("PrinterService",String.format("error get printers:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,String.format("error get printers:%s",ex.getMessage()))));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // Same flow as /printbon for a Factura: parse, find by printer address, validate, print,
        // and reply through the JSON NetworkPrintResponse envelope.
        teltariaServer.post("/printfactura", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","bon received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonFactura = files.get("postData");
                    Log.i("printfactura",jsonFactura);

                    Factura f;
                    try{
                        f = gson.fromJson(jsonFactura,Factura.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    PrinterController pc = getPrinter(f.getPrinterAddress());
                    if(pc ==null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Printer not found")));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    String validateError = pc.validate(f);
                    if (validateError != null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Eroare validare:"+validateError)));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    // The save callback forwards its revalidate flag as saveProduse to the
                    // sender's /updatefactura route.
                    pc.print(f, new SaveFacturaCallBack() {
                        @Override
                        public boolean onSave(Factura factura, boolean revalidate) {

                            return sendSaveFactura(factura,senderIpAddress,revalidate);
                        }
                    });
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(false,null)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error get printers:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,String.format("error get printers:%s",ex.getMessage()))));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // Same flow for an Aviz. The local names and the log tag say comanda and factura, but the
        // body is parsed as Aviz.
        teltariaServer.post("/printaviz", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","bon received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonFactura = files.get("postData");
                    Log.i("printcomanda",jsonFactura);

                    Aviz c;
                    try{
                        c = gson.fromJson(jsonFactura,Aviz.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    PrinterController pc = getPrinter(c.getPrinterAddress());
                    if(pc ==null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Printer not found")));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    String validateError = pc.validate(c);
                    if (validateError != null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Eroare validare:"+validateError)));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    // The save callback posts to the sender's /updateaviz with revalidate as
                    // saveProduse.
                    pc.print(c, new SaveAvizCallBack() {
                        @Override
                        public boolean onSave(Aviz aviz, boolean revalidate) {
                            return sendSaveAviz(aviz,senderIpAddress,revalidate);
                        }
                    });
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(false,null)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error get printers:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,String.format("error get printers:%s",ex.getMessage()))));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // Same flow for a Comanda: parse, look up, validate, print, reply.
        teltariaServer.post("/printcomanda", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","bon received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonFactura = files.get("postData");
                    Log.i("printcomanda",jsonFactura);

                    Comanda c;
                    try{
                        c = gson.fromJson(jsonFactura,Comanda.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    PrinterController pc = getPrinter(c.getPrinterAddress());
                    if(pc ==null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Printer not found")));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    String validateError = pc.validate(c);
                    if (validateError != null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Eroare validare:"+validateError)));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    // The save callback posts to the sender's /updatecomanda with revalidate as
                    // saveProduse.
                    pc.print(c, new SaveComandaCallBack() {
                        @Override
                        public boolean onSave(Comanda comanda, boolean revalidate) {
                            return sendSaveComanda(comanda,senderIpAddress,revalidate);
                        }
                    });
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(false,null)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error get printers:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,String.format("error get printers:%s",ex.getMessage()))));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // Same flow for a Chitanta, whose save callback carries no flag.
        teltariaServer.post("/printchitanta", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","bon received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonFactura = files.get("postData");
                    Log.i("printchitanta",jsonFactura);

                    Chitanta c;
                    try{
                        c = gson.fromJson(jsonFactura,Chitanta.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    PrinterController pc = getPrinter(c.getPrinterAddress());
                    if(pc ==null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Printer not found")));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    String validateError = pc.validate(c);
                    if (validateError != null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Eroare validare:"+validateError)));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    // Unlike the other print routes, the callback has no boolean, so
                    // sendSaveChitanta's URL has no query string.
                    pc.print(c, new SaveChitantaCallBack() {
                        @Override
                        public boolean onSave(Chitanta chitanta) {
                            return sendSaveChitanta(chitanta,senderIpAddress);
                        }
                    });
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(false,null)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error get printers:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,String.format("error get printers:%s",ex.getMessage()))));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // POST /printtext sends a TextDocument straight to the matched controller: there is no
        // validate step and no save callback, so nothing is posted back to the sender.
        teltariaServer.post("/printtext", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","text received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonText = files.get("postData");
                    Log.i("printtext",jsonText);

                    TextDocument c;
                    try{
                        c = gson.fromJson(jsonText,TextDocument.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    PrinterController pc = getPrinter(c.getPrinterAddress());
                    if(pc ==null){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Printer not found")));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }
                    // Prints with the flag set to true; any exception it throws is turned into an
                    // error reply by the catch below.
                    pc.printText(c,true);
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(false,null)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error get printers:%s",ex.getMessage()));
                    // The error text here says print text, unlike the other print routes.
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,String.format("error print text:%s",ex.getMessage()))));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // POST /updatebon receives a Bon posted back by another device's sendSaveBon, merges it
        // into the locally stored Bon with the same id, and saves it. It replies "Not found" if no
        // such id is stored and "Save error" if the database save fails.
        teltariaServer.post("/updatebon", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","update bon received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonBon = files.get("postData");
                    Log.i("updatebon",jsonBon);

                    Bon b;
                    try{
                        b = gson.fromJson(jsonBon,Bon.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }

                    // The query string carries the save flags, while the JSON is in the body, so
                    // both getParms and parseBody are needed.
                    Map<String, String> paramsMap = session.getParms();
                    // Only ids that are already stored can be updated; this route never inserts a
                    // new Bon.
                    Bon nb = Manager.getManager().getDb().getReceipts().get(b.getId());
                    String saveError = null;
                    if (nb != null) {
                        // Boolean.valueOf gives true only for the text true, ignoring case; a
                        // missing parameter (null) gives false, so the products and payments are
                        // then not saved.
                        boolean saveProduse = Boolean.valueOf(paramsMap.get("saveProduse"));
                        boolean saveChild = Boolean.valueOf(paramsMap.get("savePlati"));

                        // The incoming values are copied onto the stored object so that it stays
                        // the shared instance, instead of being replaced by the parsed copy.
                        nb.copyFrom(b);
                        if (!Manager.getManager().getDb().saveBon(nb,saveProduse,saveChild,true)
                        ) {
                            // On failure the database's last SQL exception is logged when there is
                            // one, otherwise the word null.
                            Log.e("PrinterService", String.format("updatebon save error:%s", Manager.getManager().getDb().getLastSqlException() == null ? "null" : Manager.getManager().getDb().getLastSqlException().getMessage()));
                            saveError = "Save error";
                        }
                        Log.i("PrinterService", "update bon saved");
                    }
                    else saveError = "Not found";

                    // The error flag is derived from saveError, so for example a missing id gives
                    // NetworkPrintResponse(true,"Not found"), and a good save gives (false,null).
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(saveError != null,saveError)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error updatebon:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"exception updatebon"+ex.getMessage())));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // POST /updatefactura: the same merge-and-save flow for a stored Factura, with only the
        // saveProduse flag read from the query.
        teltariaServer.post("/updatefactura", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","update bon received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonBon = files.get("postData");
                    Log.i("updatefactura",jsonBon);

                    Factura b;
                    try{
                        b = gson.fromJson(jsonBon,Factura.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }

                    Map<String, String> paramsMap = session.getParms();
                    Factura nb = Manager.getManager().getDb().getFacturi().get(b.getId());
                    String saveError = null;
                    if (nb != null) {
                        boolean saveProduse = Boolean.valueOf(paramsMap.get("saveProduse"));

                        nb.copyFrom(b);
                        // The third argument is always true on this route.
                        if (!Manager.getManager().getDb().saveFactura(nb,saveProduse,true)
                        ) {
                            Log.e("PrinterService", String.format("updatefactura save error:%s", Manager.getManager().getDb().getLastSqlException() == null ? "null" : Manager.getManager().getDb().getLastSqlException().getMessage()));
                            saveError = "Save error";
                        }
                        Log.i("PrinterService", "update factura saved");
                    }
                    else saveError = "Not found";

                    // The error flag is true exactly when the lookup or the save failed.
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(saveError != null,saveError)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error updatefactura:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"exception updatefactura"+ex.getMessage())));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // POST /updateaviz: merge the incoming Aviz into the stored one with the same id and save
        // it; only saveProduse is read from the query.
        teltariaServer.post("/updateaviz", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","update bon received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonAviz = files.get("postData");
                    Log.i("updateaviz",jsonAviz);

                    Aviz b;
                    try{
                        b = gson.fromJson(jsonAviz,Aviz.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }

                    Map<String, String> paramsMap = session.getParms();
                    Aviz nb = Manager.getManager().getDb().getAvize().get(b.getId());
                    String saveError = null;
                    if (nb != null) {
                        boolean saveProduse = Boolean.valueOf(paramsMap.get("saveProduse"));

                        nb.copyFrom(b);
                        // saveAviz takes only the products flag here, unlike the bon and factura
                        // saves.
                        if (!Manager.getManager().getDb().saveAviz(nb,saveProduse)
                        ) {
                            Log.e("PrinterService", String.format("updateaviz save error:%s", Manager.getManager().getDb().getLastSqlException() == null ? "null" : Manager.getManager().getDb().getLastSqlException().getMessage()));
                            saveError = "Save error";
                        }
                        Log.i("PrinterService", "update aviz saved");
                    }
                    else saveError = "Not found";

                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(saveError != null,saveError)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error updateaviz:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"exception updateaviz"+ex.getMessage())));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // POST /updatecomanda: the same flow for a stored Comanda, with the saveProduse query
        // flag.
        teltariaServer.post("/updatecomanda", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","update bon received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonComanda = files.get("postData");
                    Log.i("updatecomanda",jsonComanda);

                    Comanda b;
                    try{
                        b = gson.fromJson(jsonComanda,Comanda.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }

                    Map<String, String> paramsMap = session.getParms();
                    Comanda nb = Manager.getManager().getDb().getComenzi().get(b.getId());
                    String saveError = null;
                    if (nb != null) {
                        boolean saveProduse = Boolean.valueOf(paramsMap.get("saveProduse"));

                        nb.copyFrom(b);
                        // As with Aviz, the products flag is the only option passed to the save.
                        if (!Manager.getManager().getDb().saveComanda(nb,saveProduse)
                        ) {
                            Log.e("PrinterService", String.format("updatecomanda save error:%s", Manager.getManager().getDb().getLastSqlException() == null ? "null" : Manager.getManager().getDb().getLastSqlException().getMessage()));
                            saveError = "Save error";
                        }
                        Log.i("PrinterService", "update comanda saved");
                    }
                    else saveError = "Not found";

                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(saveError != null,saveError)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error updatecomanda:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"exception updatecomanda"+ex.getMessage())));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        // POST /updatechitanta: merge and save a stored Chitanta. No query parameters are read,
        // matching sendSaveChitanta's URL without a query string.
        teltariaServer.post("/updatechitanta", new PrinterService.HttpRequestCallback() {

            @Override
            public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                try {
                    Log.i("PrinterService","update bon received");
                    String senderIpAddress = session.getHeaders().get("remote-addr");
                    Map<String, String> files = new HashMap<>();
                    session.parseBody(files);
                    String jsonBon = files.get("postData");
                    Log.i("updatechitanta",jsonBon);

                    Chitanta b;
                    try{
                        b = gson.fromJson(jsonBon,Chitanta.class);
                    }catch (Exception ex){
                        NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"Gson exception"+ex.getMessage())));
                        r.addHeader("Content-Type","application/json");
                        r.addHeader("Access-Control-Allow-Origin","*");
                        return r;
                    }

                    Chitanta nb = Manager.getManager().getDb().getChitante().get(b.getId());
                    String saveError = null;
                    if (nb != null) {

                        nb.copyFrom(b);
                        // The second argument is always true on this route.
                        if (!Manager.getManager().getDb().saveChitanta(nb,true)
                        ) {
                            // The log text says updatebon, though this is the chitanta route.
                            Log.e("PrinterService", String.format("updatebon save error:%s", Manager.getManager().getDb().getLastSqlException() == null ? "null" : Manager.getManager().getDb().getLastSqlException().getMessage()));
                            saveError = "Save error";
                        }
                        Log.i("PrinterService", "update bon saved");
                    }
                    else saveError = "Not found";

                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(saveError != null,saveError)));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }catch (Exception ex){
                    Log.i("PrinterService",String.format("error updatechitanta:%s",ex.getMessage()));
                    NanoHTTPD.Response r=  NanoHTTPD.newFixedLengthResponse(gson.toJson(new NetworkPrintResponse(true,"exception updatechitanta"+ex.getMessage())));
                    r.addHeader("Content-Type","application/json");
                    r.addHeader("Access-Control-Allow-Origin","*");
                    return r;
                }
            }
        });
        try {
            // the server is static: a later init in this process finds it running, and a second
            // start would replace its socket under the running listener
            if (!teltariaServer.isAlive())
                teltariaServer.start();
        } catch (IOException e) {
            // If the HTTP port cannot be bound, only the stack trace is printed; the UDP thread
            // already started keeps answering discovery requests.
            e.printStackTrace();
        }
    }
    /**
     * Sends the printed Bon back to the device that asked for the print, to that device's
     * /updatebon. Returns false on a null sender, a failed request or an unparseable reply; true
     * means a reply arrived and parsed, and its error flag is only logged.
     */
    public static boolean sendSaveBon(Bon bon,String senderIpAddress,boolean saveProduse, boolean conditionParams){
        // A null sender means the request's client address was not known, so there is no device to
        // call back.
        if(senderIpAddress==null) return false;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        String bonJson = gson.toJson(bon);
        // For flags true and false, the path and query become
        // :2661/updatebon?saveProduse=true&savePlati=false, which /updatebon reads back with
        // getParms.
        String u = String.format("http://%s:%s/updatebon?saveProduse=%s&savePlati=%s",senderIpAddress,SERVER_PORT,saveProduse?"true":"false",conditionParams?"true":"false");
        try{
            // The JSON goes as the raw body with a text/plain type, which is why the receiving
            // route reads it from the postData entry and not from form fields.
            HttpRequest hr = HttpRequest.post(u)
                    .header("Content-Type","text/plain").send(bonJson);

            // body() reads the whole reply; an empty body makes fromJson return null, and the next
            // line's access then throws, which the generic catch turns into false.
            NetworkPrintResponse printResponse = gson.fromJson(hr.body(),NetworkPrintResponse.class);


            Log.i("sendSaveBon",String.format("printResponse:%s",printResponse.message));

        }catch (JsonSyntaxException se){
            Log.e("sendSaveBon",String.format("JsonSyntaxException:%s",se.getMessage()));
            return false;
        }catch (Exception ex){
            Log.e("sendSaveBon",String.format("Exception:%s",ex.getMessage()));
            return false;
        }
        // true only says the exchange finished; a reply such as (true,"Not found") still reaches
        // this line.
        return true;
    }
    /**
     * Posts the Factura to the sender's /updatefactura, with saveProduse in the query; it returns
     * a result on the same terms as sendSaveBon.
     */
    public static boolean sendSaveFactura(Factura factura,String senderIpAddress,boolean saveProduse){
        if(senderIpAddress==null) return false;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        String json = gson.toJson(factura);
        // Only the saveProduse flag is sent, because /updatefactura reads no other parameter.
        String u = String.format("http://%s:%s/updatefactura?saveProduse=%s",senderIpAddress,SERVER_PORT,saveProduse?"true":"false");
        try{
            HttpRequest hr = HttpRequest.post(u)
                    .header("Content-Type","text/plain").send(json);

            NetworkPrintResponse printResponse = gson.fromJson(hr.body(),NetworkPrintResponse.class);

            Log.i("sendSaveFactura",String.format("printResponse:%s",printResponse.message));

        }catch (JsonSyntaxException se){
            Log.e("sendSaveFactura",String.format("JsonSyntaxException:%s",se.getMessage()));
            return false;
        }catch (Exception ex){
            Log.e("sendSaveFactura",String.format("Exception:%s",ex.getMessage()));
            return false;
        }
        return true;
    }
    /**
     * Posts the Aviz to the sender's /updateaviz with saveProduse, using the same request and
     * result rules as sendSaveBon.
     */
    public static boolean sendSaveAviz(Aviz aviz,String senderIpAddress,boolean saveProduse){
        if(senderIpAddress==null) return false;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        String json = gson.toJson(aviz);
        String u = String.format("http://%s:%s/updateaviz?saveProduse=%s",senderIpAddress,SERVER_PORT,saveProduse?"true":"false");
        try{
            HttpRequest hr = HttpRequest.post(u)
                    .header("Content-Type","text/plain").send(json);

            NetworkPrintResponse printResponse = gson.fromJson(hr.body(),NetworkPrintResponse.class);

            Log.i("sendSaveAviz",String.format("printResponse:%s",printResponse.message));

        }catch (JsonSyntaxException se){
            Log.e("sendSaveAviz",String.format("JsonSyntaxException:%s",se.getMessage()));
            return false;
        }catch (Exception ex){
            Log.e("sendSaveAviz",String.format("Exception:%s",ex.getMessage()));
            return false;
        }
        return true;
    }
    /**
     * Posts the Comanda to the sender's /updatecomanda with saveProduse, using the same request
     * and result rules as sendSaveBon.
     */
    public static boolean sendSaveComanda(Comanda comanda,String senderIpAddress,boolean saveProduse){
        if(senderIpAddress==null) return false;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        String json = gson.toJson(comanda);
        String u = String.format("http://%s:%s/updatecomanda?saveProduse=%s",senderIpAddress,SERVER_PORT,saveProduse?"true":"false");
        try{
            HttpRequest hr = HttpRequest.post(u)
                    .header("Content-Type","text/plain").send(json);

            NetworkPrintResponse printResponse = gson.fromJson(hr.body(),NetworkPrintResponse.class);

            Log.i("sendSaveComanda",String.format("printResponse:%s",printResponse.message));

        }catch (JsonSyntaxException se){
            Log.e("sendSaveComanda",String.format("JsonSyntaxException:%s",se.getMessage()));
            return false;
        }catch (Exception ex){
            Log.e("sendSaveComanda",String.format("Exception:%s",ex.getMessage()));
            return false;
        }
        return true;
    }
    /**
     * Posts the Chitanta to the sender's /updatechitanta. There is no flag and no query string,
     * and the result rules are those of sendSaveBon.
     */
    public static boolean sendSaveChitanta(Chitanta chitanta,String senderIpAddress){
        if(senderIpAddress==null) return false;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        String json = gson.toJson(chitanta);
        String u = String.format("http://%s:%s/updatechitanta",senderIpAddress,SERVER_PORT);
        try{
            HttpRequest hr = HttpRequest.post(u)
                    .header("Content-Type","text/plain").send(json);

            NetworkPrintResponse printResponse = gson.fromJson(hr.body(),NetworkPrintResponse.class);

            Log.i("sendSaveChitanta",String.format("printResponse:%s",printResponse.message));

        }catch (JsonSyntaxException se){
            Log.e("sendSaveChitanta",String.format("JsonSyntaxException:%s",se.getMessage()));
            return false;
        }catch (Exception ex){
            Log.e("sendSaveChitanta",String.format("Exception:%s",ex.getMessage()));
            return false;
        }
        return true;
    }
    /**
     * One routing entry: the only HTTP method accepted for a path, and the handler that builds its
     * response.
     */
    private static class HttpRoute{
        public NanoHTTPD.Method method;
        public PrinterService.HttpRequestCallback httpRequestCallback;
    }
    /**
     * NanoHTTPD subclass that dispatches on the exact URI and method through the routes map and
     * answers everything else with 404.
     */
    private static class TeltariaServer extends NanoHTTPD {

        /**
         * Plain HashMap filled by get and post during startSharing and then read by the server's
         * request threads; registering a path again replaces its entry.
         */
        Map<String,PrinterService.HttpRoute> routes = new HashMap<>();
        public TeltariaServer() {
            // Binds to the SERVER_PORT value current when the static field is initialised; start
            // is still needed before it listens.
            super(SERVER_PORT);
        }

        @Override
        public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
            NanoHTTPD.Method method = session.getMethod();
            String uri = session.getUri();
            // The URI must match a key exactly, query string excluded, and the method must be the
            // registered one; a GET to /printbon or a request to /printers/ both get 404.
            if (routes.containsKey(uri) && routes.get(uri).method.equals(method)) {
                return routes.get(uri).httpRequestCallback.onRequest(session);
            } else {
                return newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain",
                        "Resource not found.");
            }
        }
        /**
         * Registers a GET-only handler for path, replacing any earlier entry for the same path.
         */
        public void get(String path, PrinterService.HttpRequestCallback httpRequestCallback) {
            PrinterService.HttpRoute l = new PrinterService.HttpRoute();
            l.method = Method.GET;
            l.httpRequestCallback = httpRequestCallback;
            routes.put(path, l);
        }
        /**
         * Registers a POST-only handler for path; a path holds one method, so a later get for it
         * would replace this.
         */
        public void post(String path, PrinterService.HttpRequestCallback httpRequestCallback) {
            PrinterService.HttpRoute l = new PrinterService.HttpRoute();

            l.method = Method.POST;
            l.httpRequestCallback = httpRequestCallback;
            routes.put(path, l);
        }

    }
    /**
     * Route handler contract: take the NanoHTTPD session and return the complete response, since
     * serve passes it on unchanged.
     */
    public interface HttpRequestCallback {

        NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session);
    }

    /**
     * Returns true when address, in its textual form, equals any address of any local network
     * interface; interfaces that cannot be listed give false.
     */
    public static boolean isMyAddress(String address){
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Plain string comparison, so both sides must use the same text form of the
                    // address, as getHostAddress produces for each.
                    if (inetAddress.getHostAddress()
                            .equals(address)) {
                        return true;
                    }

                }
            }
        } catch (SocketException ex) {
            // A failure to list interfaces is logged and treated as not local, so the datagram is
            // then answered.
            Log.e("getLocalIpAddress", ex.toString());
        }
        return false;
    }
}
