package com.jalvedex.game;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.xml.plist.PDict;
import com.jalvedex.xml.plist.PListObject;
import com.jalvedex.xml.plist.PListXMLHandler;
import com.jalvedex.xml.plist.PListXMLParser;
import com.jalvedex.xml.plist.PString;
import java.io.File;
import java.io.StringBufferInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GameEngine extends AbsoluteLayout implements 
SensorEventListener, PPYGameLocationListener.LocationMonitor, PPYBilling15.BillingDelegate {
    public int hashCode;
    int lh;
    int lw;
    int orientation;
    public int room;
    
    class PWebView extends FrameLayout implements ViewToImage {
        public PWebView(Context context) {
            super(context);
            setDrawingCacheEnabled(false);
            setAnimationCacheEnabled(false);
            setFocusable(true);
            setFocusableInTouchMode(true);
            
            LogUtils.w("unsupporte pwebview");
        }
        @Override
        public void drawCanvas(Canvas canvas) {
            dispatchDraw(canvas);
        }
    }
    
    /**
     * Registers every frame of a plist sprite sheet in the native resource table,
     * under both "<sheet>/<frame>" and "sheets/<frame>".
     */
    public void loadSpriteSheet(String filename) {
        try {
            PListXMLHandler handler = new PListXMLHandler();
            PListXMLParser parser = new PListXMLParser();
            parser.setHandler(handler);
            parser.parse(EngineManager.getGameCache().cacheOrBundleFD(filename).openInput());
            Map<String, PListObject> root = ((PDict) ((PListXMLHandler) parser.getHandler()).getPlist()
                    .getRootElement()).getConfigMap();
            PListObject textureName = ((PDict) root.get("metadata")).getConfigMap().get("textureFileName");
            byte[] texture;
            if( textureName != null)
                texture = LangUtils.utf8_encode(((PString) textureName).getValue());
            else
                texture = null;
            Map<String, PListObject> frames = ((PDict) root.get("frames")).getConfigMap();
            if( frames != null && texture != null){
                for (String frameName : frames.keySet()) {
                    PListObject frameInfo = frames.get(frameName);
                    String[] frame = ((PString) ((PDict) frameInfo).getConfigMap().get("frame")).getValue()
                            .replace("{", "").replace("}", "").split(",");
                    Vector vector = new Vector(5);
                    vector.add(texture);
                    vector.add(Integer.parseInt(frame[0].trim()));
                    vector.add(Integer.parseInt(frame[1].trim()));
                    vector.add(Integer.parseInt(frame[2].trim()));
                    vector.add(Integer.parseInt(frame[3].trim()));
                    String[] sourceSize = ((PString) ((PDict) frameInfo).getConfigMap().get("sourceSize")).getValue()
                            .replace("{", "").replace("}", "").split(",");
                    vector.add(Integer.parseInt(sourceSize[0].trim()));
                    vector.add(Integer.parseInt(sourceSize[1].trim()));
                    String[] colorRect = ((PString) ((PDict) frameInfo).getConfigMap().get("sourceColorRect")).getValue()
                            .replace("{", "").replace("}", "").split(",");
                    vector.add(Integer.parseInt(colorRect[0].trim()));
                    vector.add(Integer.parseInt(colorRect[1].trim()));
                    synchronized(this) {
                        putrestable(LangUtils.utf8_encode(filename + "/" + frameName), vector);
                        putrestable(LangUtils.utf8_encode("sheets/" + frameName), vector);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.w("Failed to load sprite sheet %s, error: %s", filename, e.toString());
        }
    }
    
    private HashMap parseXML(String filename, boolean isFile) {
        HashMap xmlData = null;
        
        if( isFile && !EngineManager.getGameCache().existResource(filename)) {
            LogUtils.w("Cannot parse non-existance xml:%s", filename);
            return null;
        }
        
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc;
            if( isFile){
                doc = builder.parse(EngineManager.getGameCache().cacheOrBundleFD(filename).openInput());
            }else{
                doc = builder.parse(new StringBufferInputStream(filename));
            }
            
            xmlData = new HashMap();
            
            //+++Place the object into xml tree+++//
            Element docEle = doc.getDocumentElement();
            
            xmlData.put(LangUtils.utf8_encode(docEle.getNodeName()), getSubNode(docEle));
            
            //---Place the object into xml tree---//
        } catch (Exception e) {
            LogUtils.w("Failed to parse xml:%s  error: %s", filename, e.toString());
            return null;
        }
        return xmlData;
    }
    
    private HashMap getSubNode(Node node) {
        HashMap elem = new HashMap();
        
        if (node.hasAttributes()) {
            NamedNodeMap attributeNode = node.getAttributes();
            HashMap attrs = new HashMap();
            
            for (int j = 0; j < attributeNode.getLength(); j++) {
                attrs.put(LangUtils.utf8_encode(attributeNode.item(j).getNodeName()),  LangUtils.utf8_encode(attributeNode.item(j).getNodeValue()));
            }
            
            elem.put(LangUtils.utf8_encode("#attributes"), attrs);
        }
        
        NodeList nodeListItems = node.getChildNodes();
        Vector<HashMap> childNodes = new Vector<HashMap>();
        for (int i = 0; i < nodeListItems.getLength(); i++) {
            Node e = nodeListItems.item(i);
            switch (e.getNodeType()) {
                case Node.TEXT_NODE:
                    if (e.getNodeValue() != null && e.getNodeValue().trim().length() > 0) {
                        elem.put(LangUtils.utf8_encode("#text"), LangUtils.utf8_encode(e.getNodeValue()));
                    }
                    break;
                case Node.ELEMENT_NODE:
                    HashMap sub_node = new HashMap();
                    sub_node.put(LangUtils.utf8_encode(e.getNodeName()), getSubNode(e));
                    childNodes.add(sub_node);
                    
                    break;
            }
        }
        
        if (childNodes.size() > 0)
            elem.put(LangUtils.utf8_encode("#children"), childNodes);
        return elem;
    }
    
    //for supporting calling system sensors
    ObjNative[] sensors =  new ObjNative[10];
    
    @Override
    public void onBestLocation(Location location) {
        synchronized(this) {
            synchronized(sensors) {
                ObjNative str = sensors[0];
                if( str != null){
                    Object p[] = new Object[5];
                    p[0] = 0;
                    p[1] = (int)(location.getLatitude());
                    p[2] = (int)(location.getLongitude());
                    p[3] = (int)(10000 * (location.getLatitude() - Math.floor(location.getLatitude())));
                    p[4] = (int)(10000 * (location.getLongitude() - Math.floor(location.getLongitude())));
                    callfunc(str, p);
                }
            }
        }
    }
    
    private void register_sensor(int type, ObjNative str){
        synchronized(sensors){
            ObjNative sr = sensors[type];
            if( sr == null &&  str != null){
                if( type == 0)
                    PPYGameLocationListener.getInstance().register(this);
                else if( (type >= 1) && (type <= 8) ){
                    SensorManager sm = (SensorManager)  context.getSystemService(Context.SENSOR_SERVICE);
                    sm.registerListener(this, sm.getDefaultSensor(type), SensorManager.SENSOR_DELAY_GAME);
                }
                if( type == 10)
                    PPYGameLocationListener.getInstance().register(new Sensorf());
                else if( (type >= 11) && (type <= 18) ){
                    SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    sm.registerListener(new Sensorf(), sm.getDefaultSensor(type - 10), SensorManager.SENSOR_DELAY_GAME);
                }
                
            }
            if( sr != null &&  str == null){
                if( type == 0)
                    PPYGameLocationListener.getInstance().unregister(this);
                else if( (type >= 1) && (type <= 8) ){
                    SensorManager sm = (SensorManager)  context.getSystemService(Context.SENSOR_SERVICE);
                    sm.unregisterListener(this, sm.getDefaultSensor(type));
                }
                if( type == 10)
                    PPYGameLocationListener.getInstance().unregister(new Sensorf());
                else if( (type >= 11) && (type <= 18) ){
                    SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    sm.unregisterListener(this, sm.getDefaultSensor(type - 10));
                }
            }
            
            sensors[type] = str;
        }
    }
    
    public void onPositionChanged(int x, int y) {
        synchronized(this) {
            synchronized(sensors) {
                ObjNative str = sensors[0];
                if( str != null){
                    Object p[] = new Object[3];
                    p[0] = 0;
                    p[1] = x;
                    p[2] = y;
                    callfunc(str, p);
                }
            }
        }
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        synchronized(GameEngine.this) {
            synchronized(sensors) {
                ObjNative str = sensors[type];
                if( str != null){
                    Object p[] = new Object[event.values.length+1];
                    p[0] = type;
                    for(int i = 0 ; i < event.values.length ; i++)
                        p[i+1] = (int)(1000 * event.values[i]);
                    callfunc(str, p);
                }
            }
        }
    }
    
    private int translate_color(Object v) {
        int color = 0;
        if( v instanceof Integer){
            //1 int
            color |= (Integer)v;
            return color | 0xFF000000;
        }else if( v instanceof Vector){
            Vector vec = (Vector)v;
            if( vec.size() == 1){
                color |= (Integer)vec.get(0);
                return color | 0xFF000000;
            }else if( vec.size() == 2){
                color |= (Integer)vec.get(0);
                color |= ((Integer)vec.get(1)) << 24;
                return color;
            }else if( vec.size() == 3){
                color |= ((Integer)vec.get(2)) ;
                color |= ((Integer)vec.get(1)) << 8;
                color |= ((Integer)vec.get(0)) << 16;
                return color | 0xFF000000;
            }else if( vec.size() >= 4){
                color |= ((Integer)vec.get(3)) ;
                color |= ((Integer)vec.get(2)) << 8;
                color |= ((Integer)vec.get(1)) << 16;
                color |= ((Integer)vec.get(0)) << 24;
                return color;
            }
        }
        return 0;
    }
    
    
    private Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c;
    }
    
    Context context;
    Paint canvasFont;
    private SoundPool sound;
    WeakReference<PGLView> glview = null;
    public Vector<Bitmap> buffers;
    public Vector<Canvas> canvass;
    Object currentFont;
    
    private View v_create(int type){
        View v = null;
        if( type == 0)
            v =  new PView(getContext());
        else if( type == 1)
            v = new PAbsoluteLayout(getContext());
        else if( type == 2)
            v = new PImageView(getContext());
        else if( type == 3)
            v = new PTextView(getContext());
        else if( type == 4)
            v = new PEditText(getContext());
        else if( type == 5)
            v = new PWebView(getContext());
        else if( type == 6){
            v = new PGLView(getContext());
            glview = new WeakReference<PGLView>((PGLView) v);
        } else if (type == 8){
            WebView vv = new WebView(getContext());
            v = vv;
            
            WebSettings webSettings = vv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            webSettings.setSupportZoom(false);
        }else if( type == 11){
            Camera c =  getCameraInstance();
            v = new CameraView( getContext() , c);
        }
        else if( type == 12){
            PGLView glview_obj = new PGLView(getContext());
            v = glview_obj;
            glview = new WeakReference<PGLView>(glview_obj);
            glview_obj.setZOrderOnTop(true);
            SurfaceHolder sh = glview_obj.getHolder ();
            sh.setFormat(PixelFormat.TRANSPARENT);
        }
        else if( type == 13) //appflood
            LogUtils.w("unsupporte appflood banner view");
        return v;
    }
    
    public void setstate(int newstate){
        this.state = newstate;
    }
    public int state = -1;
    File file_path ;
    
    public void reinitialize(int pixel_format){
        EngineManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                call("reinitialize", null);
            }
        });
    }
    
    public void initialize(int rie, byte[] code, int w, int h, int room) {
        currentFont = canvasFont;
        
        this.orientation  = rie;
        this.lw = w;
        this.lh = h;
        LogUtils.d("game engine initialize rie: %d, w: %d, h:%d", rie, this.lw, this.lh);
        this.room = room;
        buffers = new Vector<Bitmap>();
        canvass = new Vector<Canvas>();
        
        file_path = EngineManager.getApplicationContext().getDir("game_data", Context.MODE_PRIVATE);
        if( !file_path.exists())
            file_path.mkdirs();
        
        sound = new SoundPool(10, AudioManager.STREAM_MUSIC , 0);
        
        hashCode = code.hashCode();
        init(code, this.lw, this.lh);
        
        PPYBilling15 bb = PPYBillingManager.getBilling();
        if( bb != null)
            bb.register(this);
    }
}
