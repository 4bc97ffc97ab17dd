/*
 * Shows an offline raster map from a private copy of a user-picked MBTiles file, overlays line
 * layers on it, and controls a separate ride recorder. Imports, exports and layer reads run one at
 * a time on a shared background executor, and their results are posted back to the main thread. An
 * import is copied to a temporary file, validated, then atomically moved over the private copy. A
 * one-second tick refreshes the record button, the position marker, the recorded track and the
 * status line while the screen is visible. Two GPS modes exist: a view-only listener here, and the
 * recorder, which takes over when running.
 */
package dev.estero.daywatch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Trails extends Activity {
    private static final int WHITE = 0xFFF4F6F2, INK = 0xFF101212, GREY = 0xFF262C2B, LIME = 0xFFCBFF49;
    /**
     * Static, so it outlives a recreated activity; being single-threaded it runs an import, an
     * export and a layer read strictly in submission order.
     */
    static final ExecutorService files = Executors.newSingleThreadExecutor();
    /**
     * Set by onActivityResult before an import starts and cleared in its finally block, so only
     * one import runs at a time. Pick, clear and remove all refuse while it is set.
     */
    static final AtomicBoolean copying = new AtomicBoolean();
    /**
     * The screen now showing, set in onCreate and cleared in onDestroy, so an import that outlives
     * a recreated activity hands its result to the new one.
     */
    static Trails current;
    /**
     * Request codes shared by startActivityForResult and requestPermissions; MAP and ROUTE select
     * the import target, and GPX means an export of the file held in export.
     */
    static final int MAP = 110, ROUTE = 111, GPX = 112, GPS = 113, POSITION = 114;
    Handler ui = new Handler(Looper.getMainLooper());
    /**
     * alive turns false in onDestroy so posted callbacks stop touching the views; visible tracks
     * onResume/onPause; loaded means map.open succeeded.
     */
    boolean alive = true, visible, loaded;
    SharedPreferences prefs;
    TrailView map;
    LinearLayout empty;
    TextView state;
    Button log;
    /**
     * local and route are the private map and GPX copies; export holds the recording waiting for a
     * create-document result.
     */
    File local, route, export;
    boolean logging;
    private boolean positioning, centerNext;
    private Location lastPosition;
    /**
     * Bumped on every load so a background layer read from an older load is dropped when it
     * finishes.
     */
    int revision;
    /**
     * Map start view as {lat, lon, zoom}, or null when the map's metadata gives none.
     */
    double[] home;
    List<double[]> currentTrack, network = Collections.emptyList(), parcels = Collections.emptyList(), overlay = Collections.emptyList();
    final LocationListener positionListener = new LocationListener() {
        // Ignored unless view-only positioning is on, the screen is visible and the recorder is
        // idle; the fix is copied, and the first one shown after turning GPS on also recenters the
        // map.
        @Override public void onLocationChanged(Location location) {if (!positioning || !visible || TrailRecorder.isRunning()) return; lastPosition = new Location(location); Location shown = position(); if (shown == null) return; map.setFix(shown); if (centerNext) {map.locate(); centerNext = false;}}
        @Override public void onProviderEnabled(String provider) {}
        // Turning GPS off in settings ends view-only positioning and clears the marker.
        @Override public void onProviderDisabled(String provider) {endPosition(); say("GPS disabled.");}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Converts dp to pixels, for example 44 dp at density 2.75 gives 121 px.
     */
    int px(int d){return Math.round(d*getResources().getDisplayMetrics().density);}
    TextView label(String s, int size, int color){TextView v=new TextView(this);v.setText(s);v.setTextSize(size);v.setTextColor(color);v.setGravity(Gravity.CENTER);v.setPadding(px(5),px(3),px(5),px(3));return v;}
    GradientDrawable box(int c){GradientDrawable d=new GradientDrawable();d.setCornerRadius(px(11));d.setColor(c);return d;}
    Button btn(String s, Runnable r){Button b=new Button(this);b.setText(s);b.setBackground(box(GREY));b.setTextColor(WHITE);b.setTextSize(14);b.setAllCaps(false);b.setTypeface(Typeface.DEFAULT_BOLD);b.setMinWidth(0);b.setMinimumWidth(0);b.setPadding(px(4),0,px(4),0);b.setMinHeight(px(44));b.setMinimumHeight(px(44));b.setOnClickListener(x->r.run());return b;}
    Button control(LinearLayout bar,String text,int width,Runnable action){Button b=btn(text,action);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(px(width),px(46));lp.setMargins(px(2),px(3),px(2),px(3));bar.addView(b,lp);return b;}
    /**
     * Skipped once destroyed, since background results can arrive after onDestroy.
     */
    void say(String s){if(alive)Toast.makeText(this,s,Toast.LENGTH_LONG).show();}

    /**
     * A pending export name survives recreation, but only if it still matches the recording name
     * pattern; otherwise export stays null.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved);current=this;if(saved!=null&&saved.getString("pending")!=null)export=recording(saved.getString("pending"));prefs=getSharedPreferences("trails",MODE_PRIVATE);local=new File(getFilesDir(),"offline.mbtiles");route=new File(getFilesDir(),"overlay.gpx");
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(INK);
        // On API 30 and later the window draws edge to edge, so the root pads itself by the system
        // bar and cutout insets.
        if(Build.VERSION.SDK_INT>=30){getWindow().setDecorFitsSystemWindows(false);root.setOnApplyWindowInsetsListener((v,w)->{Insets i=w.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());v.setPadding(i.left,i.top,i.right,i.bottom);return w;});}
        LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);root.addView(bar,-1,-2);
        control(bar,"‹  Stag",68,this::finish);
        TextView title=label("DEER TRAILS",14,LIME);title.setTypeface(Typeface.DEFAULT_BOLD);title.setLetterSpacing(.07f);bar.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        control(bar,"Layers",68,this::layers);control(bar,"Files",56,this::menu);
        FrameLayout mapHolder=new FrameLayout(this);root.addView(mapHolder,new LinearLayout.LayoutParams(-1,0,1));
        map=new TrailView(this);mapHolder.addView(map,-1,-1);
        empty=new LinearLayout(this);empty.setOrientation(LinearLayout.VERTICAL);empty.setPadding(px(10),px(7),px(10),px(7));empty.setBackground(box(0xF11C2221));
        empty.addView(label("Install your offline map",18,WHITE));
        empty.addView(label("Choose a raster .mbtiles file. Stag saves a private copy for use without a connection.",13,0xFFC1CBC8));
        Button choose=btn("Choose map",()->pick(MAP));choose.setBackground(box(LIME));choose.setTextColor(INK);empty.addView(choose,-1,px(46));
        // The install panel is the smaller of screen width minus 24 dp and 345 dp; at density 2 on
        // a 720 px screen that is min(672, 690) = 672 px.
        mapHolder.addView(empty,new FrameLayout.LayoutParams(Math.min(getResources().getDisplayMetrics().widthPixels-px(24),px(345)),-2,Gravity.CENTER));
        LinearLayout actions=new LinearLayout(this);actions.setGravity(Gravity.CENTER_VERTICAL);root.addView(actions,-1,-2);
        control(actions,"−",44,()->map.zoom(-1)).setContentDescription("Zoom out");control(actions,"+",44,()->map.zoom(1)).setContentDescription("Zoom in");control(actions,"Home",56,this::center);control(actions,"GPS",50,this::locate);
        // The record button takes the remaining width of the action bar.
        log=control(actions,"Record",78,this::toggle);((LinearLayout.LayoutParams)log.getLayoutParams()).weight=1;
        // Existing private copies are reopened at startup without any picker.
        state=label("",12,0xFFB6C4C3);state.setMaxLines(2);root.addView(state,-1,-2);setContentView(root);if(local.isFile())load();if(route.isFile())loadRoute();}

    /**
     * Without a home view, a loaded map is reloaded so its center metadata is read again.
     */
    private void center(){if(home!=null)map.focus(home[0],home[1],(int)home[2]);else if(loaded)load();else say("Choose a map from Files.");}
    /**
     * Stops only the view-only listener; the marker stays when the recorder is running because the
     * recorder then supplies the fix.
     */
    void endPosition(){if(positioning)try{getSystemService(LocationManager.class).removeUpdates(positionListener);}catch(RuntimeException ignored){}positioning=false;lastPosition=null;centerNext=false;if(!TrailRecorder.isRunning())map.setFix(null);}
    // While viewing only, a fix older than 15 s is treated as stale.
    Location position(){if(TrailRecorder.isRunning())return TrailRecorder.fix();if(!positioning||lastPosition==null)return null;long age=SystemClock.elapsedRealtimeNanos()-lastPosition.getElapsedRealtimeNanos();return age>=0&&age<15_000_000_000L?lastPosition:null;}
    /**
     * Handles three cases: with the recorder running it only centers on the recorder's fix; a
     * second tap turns view-only GPS off; otherwise it asks for location permission, or starts
     * one-second GPS updates and centers on the first fix.
     */
    private void locate(){if(TrailRecorder.isRunning()){if(TrailRecorder.fix()==null)say("Waiting for a fresh GPS fix.");else map.locate();return;}if(positioning){endPosition();say("Map GPS off.");return;}if(!granted(Manifest.permission.ACCESS_FINE_LOCATION)){requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},POSITION);return;}try{LocationManager m=getSystemService(LocationManager.class);if(!m.isProviderEnabled(LocationManager.GPS_PROVIDER)){say("Enable GPS in Android settings.");return;}m.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,positionListener,Looper.getMainLooper());positioning=true;centerNext=true;say("GPS on while viewing. Tap GPS again to turn off. No recording.");}catch(RuntimeException e){say("GPS unavailable. Check location settings.");}}

    /**
     * Each checkbox is saved at once as "layer"+index and the layers are reapplied without waiting
     * for Done.
     */
    private void layers(){String[] names={"Saved trail and ride traces  ·  cyan","Approximate parcels  ·  amber","Imported GPX  ·  bright cyan","Recorded track  ·  lime","Keep screen on while viewing"};boolean[] on=new boolean[5];for(int i=0;i<5;i++)on[i]=enabled(i);new AlertDialog.Builder(this).setTitle("Map layers").setMultiChoiceItems(names,on,(d,i,v)->{prefs.edit().putBoolean("layer"+i,v).apply();apply();}).setPositiveButton("Done",null).show();}
    /**
     * Every layer defaults to on except index 4, keep screen on.
     */
    boolean enabled(int i){return prefs.getBoolean("layer"+i,i!=4);}
    /**
     * Hidden layers get empty lists, so the map never sees the real data while a layer is off.
     */
    private void apply(){map.setNetwork(enabled(0)?network:Collections.emptyList());map.setParcels(enabled(1)?parcels:Collections.emptyList());map.setRoute(enabled(2)?overlay:Collections.emptyList());currentTrack=TrailRecorder.track();map.setTrack(enabled(3)?currentTrack:Collections.emptyList());map.setKeepScreenOn(enabled(4));}
    /**
     * Opens the map on the main thread, clears the old layers and home, then reads center and
     * layers in the background; the token check discards that result if another load started or
     * the activity died.
     */
    void load(){try{map.open(local);loaded=true;empty.setVisibility(LinearLayout.GONE);}catch(Exception e){say("Cannot open this raster map. Choose a valid local pack.");return;}final int token=++revision;network=parcels=Collections.emptyList();home=null;apply();files.execute(()->{try(SQLiteDatabase db=reader(local)){double[] c=centerOf(db);List<double[]>n=readLayer(db,"network"),pa=readLayer(db,"parcels");ui.post(()->{if(!alive||revision!=token)return;network=n;parcels=pa;home=c;apply();if(c!=null)center();});}catch(Exception e){ui.post(()->say("No saved trail layers in this map."));}});}
    static SQLiteDatabase reader(File file){return SQLiteDatabase.openDatabase(file.getAbsolutePath(),null,SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);}
    /**
     * The center value is lon,lat,zoom; for "-122.7,38.4,14" this returns {38.4, -122.7, 14}.
     * Out-of-range values, fewer than three parts or unparsable numbers all give null.
     */
    static double[] centerOf(SQLiteDatabase db){try(Cursor cur=db.rawQuery("SELECT substr(value,1,100) FROM metadata WHERE name='center' LIMIT 1",null)){if(!cur.moveToFirst())return null;String[]p=cur.getString(0).split(",");double lat=Double.parseDouble(p[1]),lon=Double.parseDouble(p[0]),z=Double.parseDouble(p[2]);if(Math.abs(lat)<=85&&Math.abs(lon)<=180&&z>=0&&z<=22)return new double[]{lat,lon,z};}catch(Exception ignored){}return null;}
    /**
     * No delta_lines table means no layers; otherwise only the first row for the layer whose GPX
     * is under 1,600,000 bytes is parsed, and a parse failure is thrown to the caller.
     */
    static List<double[]> readLayer(SQLiteDatabase db,String layer)throws Exception{try(Cursor exists=db.rawQuery("SELECT 1 FROM sqlite_master WHERE name='delta_lines' AND type='table' LIMIT 1",null)){if(!exists.moveToFirst())return Collections.emptyList();}try(Cursor cur=db.rawQuery("SELECT gpx FROM delta_lines WHERE layer=? AND length(gpx)<1600000 LIMIT 1",new String[]{layer})){if(cur.moveToFirst())return TrailGpx.read(new ByteArrayInputStream(cur.getBlob(0)));}return Collections.emptyList();}
    /**
     * The result is dropped if the GPX file was cleared while it was being read.
     */
    void loadRoute(){files.execute(()->{try(InputStream input=new FileInputStream(route)){List<double[]>lines=TrailGpx.read(input);ui.post(()->{if(alive&&route.exists()){overlay=lines;apply();}});}catch(Exception e){ui.post(()->say("Unable to read GPX."));}});}

    /**
     * Replacing an existing map or GPX asks first; clear and remove refuse while an import is
     * copying, and removing the map closes the activity.
     */
    void menu(){new AlertDialog.Builder(this).setTitle("Local files").setItems(new String[]{"Import offline map (.mbtiles)","Import trail (.gpx)","Saved rides  /  Export GPX","Clear imported GPX","Remove offline map","About this map"},(d,i)->{if(i==0||i==1){int request=i==0?MAP:ROUTE;File target=i==0?local:route;if(target.exists())confirm("Replace the current "+(i==0?"map":"GPX")+"?","The new file replaces Stag’s copy only after validation.",()->pick(request));else pick(request);}if(i==2)rides();if(i==3)confirm("Clear imported GPX?","The original and recorded rides stay intact.",()->{if(copying.get())say("Wait for the import to finish.");else if(route.exists()&&!route.delete())say("Unable to remove file.");else{overlay=Collections.emptyList();apply();}});if(i==4)confirm("Remove the map?","This deletes only the offline copy and its embedded layers.",()->{if(copying.get())say("Wait for the import to finish.");else if(local.exists()&&!local.delete())say("Unable to remove map.");else finish();});if(i==5)new AlertDialog.Builder(this).setTitle("Deer Trails").setMessage("The 2025 Deer Trails pack uses aerial imagery © EagleView and County of Sonoma, CC BY-SA 3.0 US. Cropped, reprojected and tiled. Approximate county parcels are for orientation. Saved traces include historical rides and approaches. They do not establish access or trail conditions. No live sync.\n\nKeep a backup map and stop before interacting.\n\ncreativecommons.org/licenses/by-sa/3.0/us/").setPositiveButton("Close",null).show();}).show();}
    void confirm(String title,String message,Runnable action){new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("Cancel",null).setPositiveButton("Continue",(d,w)->action.run()).show();}
    /**
     * The picker accepts any type; the type is checked only by the validation after the copy.
     */
    void pick(int request){if(copying.get()){say("An import is already running.");return;}try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),request);}catch(RuntimeException e){say("No Android file picker available.");}}

    // Only recorder-named GPX files inside the trails folder are accepted.
    File recording(String name){return name.matches("(?:Stag|Delta)-[a-zA-Z0-9_-]+[.]gpx")?new File(new File(getFilesDir(),"trails"),name):null;}
    /**
     * Runs the listing on the file executor after TrailRecorder.latest; names sort by the part
     * after the first hyphen in descending order, so the Stag or Delta prefix does not affect the
     * order. The export target is kept in export until the create-document result arrives.
     */
    void rides(){if(TrailRecorder.isRunning()){say("Stop GPS before exporting rides.");return;}files.execute(()->{TrailRecorder.latest(this);String[]rides=new File(getFilesDir(),"trails").list((d,n)->recording(n)!=null);if(rides!=null)Arrays.sort(rides,Comparator.comparing((String n)->n.substring(n.indexOf('-')+1)).reversed());ui.post(()->{if(!alive||!visible)return;if(rides==null||rides.length==0){say("No completed rides yet.");return;}new AlertDialog.Builder(this).setTitle("Saved rides  /  UTC").setItems(rides,(d,i)->{File selected=recording(rides[i]);new AlertDialog.Builder(this).setTitle(rides[i]).setItems(new String[]{"Export GPX","Delete recording"},(dd,w)->{if(w==0){export=selected;try{startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/gpx+xml").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,selected.getName()),GPX);}catch(RuntimeException e){say("No file picker available.");}}else confirm("Delete recording?","This permanently removes the saved GPX on this phone. An in-memory trail can stay visible until the next recording or app restart.",()->{boolean ok=selected.delete();say(ok?"Recording removed.":"Could not delete.");});}).show();}).show();});});}

    /**
     * Only the file name is saved; onCreate rebuilds the path inside the trails folder.
     */
    @Override protected void onSaveInstanceState(Bundle out){if(export!=null)out.putString("pending",export.getName());super.onSaveInstanceState(out);}
    // Imports are copied to a temporary file, validated, then moved over the current copy.
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(result!=RESULT_OK||data==null||data.getData()==null)return;Uri uri=data.getData();if(!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){say("Select a document from the Android file picker.");return;}if(request==GPX&&export!=null){File source=export;export=null;files.execute(()->{try(InputStream input=new FileInputStream(source);OutputStream output=getContentResolver().openOutputStream(uri,"wt")){transfer(input,output,Long.MAX_VALUE);}catch(Exception e){ui.post(()->say("Unable to save GPX. The original is safe."));return;}ui.post(()->say("GPX exported."));});return;}if(request!=MAP&&request!=ROUTE)return;if(!copying.compareAndSet(false,true))return;files.execute(()->{boolean isMap=request==MAP;File target=isMap?local:route,temp=new File(getFilesDir(),target.getName()+".loading");try{try(InputStream input=getContentResolver().openInputStream(uri);FileOutputStream output=new FileOutputStream(temp)){transfer(input,output,isMap?Math.min(3L<<30,target.getParentFile().getUsableSpace()-(64<<20)):32<<20);output.getFD().sync();}if(isMap)validate(temp);else try(InputStream gpx=new FileInputStream(temp)){TrailGpx.read(gpx);}Files.move(temp.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);ui.post(()->{Trails t=current;if(t==null)return;if(isMap){t.load();t.say("Map saved on this phone.");}else{t.prefs.edit().putBoolean("layer2",true).apply();t.loadRoute();t.say("GPX imported. Shown in bright cyan.");}});}catch(Exception e){ui.post(()->{if(current!=null)current.say(isMap?"Cannot install map. Use a complete raster .mbtiles file and check free storage.":"Choose a valid UTF-8 GPX track or route up to 32 MiB.");});}finally{temp.delete();copying.set(false);}});}
    /**
     * Fails on a null stream, on zero bytes, or once the running total passes the limit. Imports
     * pass 32 MiB for GPX and, for maps, the smaller of 3 GiB and usable space minus 64 MiB, so
     * with under 64 MiB free the limit is negative and the first read fails. A failed import
     * deletes its temporary file.
     */
    static void transfer(InputStream input,OutputStream output,long limit)throws Exception{if(input==null||output==null)throw new IOException();byte[]buffer=new byte[128<<10];long total=0;for(int read;(read=input.read(buffer))!=-1;){total+=read;if(total>limit)throw new IOException();output.write(buffer,0,read);}if(total==0)throw new IOException();output.flush();}
    /**
     * Accepts the file only if SQLite's quick check reports ok, the format metadata is png, jpeg,
     * jpg or webp, one tile in range decodes to a square between 1 and 2048 pixels using bounds
     * only, and both embedded layers parse.
     */
    static void validate(File file)throws Exception{try(SQLiteDatabase db=reader(file)){try(Cursor c=db.rawQuery("PRAGMA quick_check(1)",null)){if(!c.moveToFirst()||!"ok".equals(c.getString(0)))throw new IOException();}try(Cursor c=db.rawQuery("SELECT lower(substr(value,1,20)) FROM metadata WHERE name='format' LIMIT 1",null)){if(!c.moveToFirst()||!c.getString(0).matches("png|jpeg|jpg|webp"))throw new IOException();}try(Cursor c=db.rawQuery("SELECT substr(tile_data,1,65536) FROM tiles WHERE zoom_level BETWEEN 0 AND 24 AND tile_column>=0 AND tile_row>=0 LIMIT 1",null)){if(!c.moveToFirst())throw new IOException();BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;byte[]tile=c.getBlob(0);BitmapFactory.decodeByteArray(tile,0,tile.length,options);if(options.outWidth<1||options.outWidth!=options.outHeight||options.outWidth>2048)throw new IOException();}readLayer(db,"network");readLayer(db,"parcels");}}

    private boolean granted(String permission){return checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED;}
    /**
     * A running recorder stops at once; starting asks first, then requests only missing
     * permissions, adding notifications on API 33 and later.
     */
    void toggle(){if(TrailRecorder.isRunning()){TrailRecorder.stop(this);return;}confirm("Record a ride?","Allow precise GPS and a visible recording notification. Positions stay on this phone. Recording continues when the screen is off, until stopped or for up to 12 hours. Set up while parked.",()->{ArrayList<String>needed=new ArrayList<>();if(!granted(Manifest.permission.ACCESS_FINE_LOCATION)){needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);needed.add(Manifest.permission.ACCESS_FINE_LOCATION);}if(Build.VERSION.SDK_INT>=33&&!granted(Manifest.permission.POST_NOTIFICATIONS))needed.add(Manifest.permission.POST_NOTIFICATIONS);if(!needed.isEmpty())requestPermissions(needed.toArray(new String[0]),GPS);else begin();});}
    /**
     * View-only GPS is ended first so it never runs alongside the recorder; if start returns
     * without running, the recorder's status explains why.
     */
    void begin(){endPosition();try{TrailRecorder.start(this);if(!TrailRecorder.isRunning())say(TrailRecorder.status());}catch(RuntimeException e){say("Unable to start GPS. Check location and notification settings.");}}
    /**
     * The result arrays are ignored and permissions are checked again, so a partial grant counts
     * only if fine location is held.
     */
    @Override public void onRequestPermissionsResult(int request,String[]permissions,int[]results){super.onRequestPermissionsResult(request,permissions,results);if(request==POSITION){if(granted(Manifest.permission.ACCESS_FINE_LOCATION))locate();else say("Precise location required to show your position.");}if(request==GPS){if(granted(Manifest.permission.ACCESS_FINE_LOCATION)&&(Build.VERSION.SDK_INT<33||granted(Manifest.permission.POST_NOTIFICATIONS)))begin();else say("Precise location and notifications are required for recording. The map works without them.");}}

    /**
     * The button is restyled only when the recording state changes or on its first run, marked by
     * the null tag. The track is compared by reference, so the map is updated only when the
     * recorder hands out a new list. A view-only fix 20 s old counts as stale, so the line reads
     * "Waiting for GPS". The tick reposts itself every 1000 ms until the activity is hidden.
     */
    Runnable tick=new Runnable() {@Override public void run(){if(!visible||!alive)return;boolean active=TrailRecorder.isRunning();if(logging!=active||log.getTag()==null){logging=active;log.setTag(Boolean.TRUE);log.setText(active?"Stop GPS":"Record");log.setTextColor(INK);log.setBackground(box(active?0xFFFFBB73:LIME));}Location fix=position();map.setFix(fix);if(currentTrack!=TrailRecorder.track()){currentTrack=TrailRecorder.track();map.setTrack(enabled(3)?currentTrack:Collections.emptyList());}String status=positioning?(fix==null?"Waiting for GPS":"Position only"):TrailRecorder.status();String accuracy=fix!=null&&fix.hasAccuracy()?"   ±"+Math.round(fix.getAccuracy())+" m":"";state.setText(copying.get()?"Saving offline file…":status+accuracy+"   ·   "+(loaded?"Map on device":"No map installed"));ui.postDelayed(this,1000);}};
    /**
     * Removing pending ticks first keeps a single one-second loop.
     */
    @Override protected void onResume(){super.onResume();visible=true;ui.removeCallbacks(tick);tick.run();}
    /**
     * View-only GPS never runs in the background; the recorder is not affected.
     */
    @Override protected void onPause(){endPosition();visible=false;ui.removeCallbacks(tick);super.onPause();}
    /**
     * Removes every posted tick and result callback before the map is closed.
     */
    @Override protected void onDestroy(){alive=false;if(current==this)current=null;ui.removeCallbacksAndMessages(null);map.close();super.onDestroy();}
}
