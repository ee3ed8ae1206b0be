/*
 * Hosts the calculator emulator as a fullscreen Android activity. A static initializer loads the
 * native library. onCreate creates the Saturn emulator and builds the screen, and the lifecycle
 * callbacks start its thread and save its state. The screen is built in code as a vertical stack
 * of three Lcd views above a table of fifty Key views, with heights taken from Util after
 * Util.initSkin has sized the skin from the display metrics. The options menu offers a speed
 * chooser, ON and reset actions, and an about box, and each acts directly on static members of
 * Saturn and Key. The emulator, the views and the data directory are held in static fields of
 * Saturn, Util and this class, so they last as long as the process rather than one activity
 * instance.
 */
package o2s.emul.hp48g;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileOutputStream;

//-----------------------------------------------------------------------------
@SuppressLint("NewApi")
public class HP48GActivity extends Activity {
//-----------------------------------------------------------------------------
private static final String       __D_TAG   = "HP48-Act";

/**
 * Menu item ids counting up from Menu.FIRST; onCreateOptionsMenu adds only the first, fourth and
 * sixth to the menu.
 */
private static final int          __MENU_1  = Menu.FIRST;
private static final int          __MENU_2  = Menu.FIRST + 1;
private static final int          __MENU_3  = Menu.FIRST + 2;
private static final int          __MENU_4  = Menu.FIRST + 3;
private static final int          __MENU_5  = Menu.FIRST + 4;
private static final int          __MENU_6  = Menu.FIRST + 5;

// Portrait and Landscape views

private static final String       __dataDir = "../../../../go48g/";

private static LinearLayout       __linear           = null;

private static Lcd                __lcdView          = null;
private static Lcd                __annView          = null;
private static Lcd                __topView          = null;
private static Lcd                __botView          = null;

private static boolean            __alphaKeys        = false;

private static LinearLayout       __linearN          = null;
private static TableLayout        __fillTopTableN    = null;
private static TableLayout        __keysTableN       = null;
private static TableLayout        __fillBottomTableN = null;

FileOutputStream                  __file;
BufferedWriter                    __br;

//-----------------------------------------------------------------------------
// Load the native emulator library on application startup.
static {
  // The native library has to be loaded before nativeInit can be bound and called. This runs once
  // per class load, before any activity instance exists.
  System.loadLibrary("saturn-jni");
  nativeInit();

  __linear           = null;

  __lcdView          = null;
  __annView          = null;
  __topView          = null;
  __botView          = null;

  __alphaKeys        = false;

  __linearN          = null;
  __fillTopTableN    = null;
  __keysTableN       = null;
  __fillBottomTableN = null;
}

//-----------------------------------------------------------------------------
private native static void    nativeInit();

//-----------------------------------------------------------------------------
private void about() {

  // The speed line shows Saturn.__dwake, Saturn.__dsleep and Saturn.getTimer2hp() as plain
  // integers, read once when the dialog is built.
  String _s = String.format("(c) 2012-15 by Jane Doe\nIcon by John Roe\n Speed: %d %d %d",Saturn.__dwake,Saturn.__dsleep,Saturn.getTimer2hp());
  Dialog about = new Dialog(this);
  about.setTitle("go48g v1.1.0");

  LinearLayout _linear = new LinearLayout(this);
  _linear.setOrientation(LinearLayout.VERTICAL);
  TextView _t = new TextView(this);
  _t.setText(_s);
  _t.setPadding(8,8,8,8);
  _linear.addView(_t);
  about.setContentView(_linear);
  about.show();
}

//-----------------------------------------------------------------------------
//
//  onCreateOptionsMenu()
//
//-----------------------------------------------------------------------------
@Override
public boolean onCreateOptionsMenu(Menu menu) {
  // All three items use Menu.NONE as their order, so they appear in the order they are added here.
  super.onCreateOptionsMenu(menu);

  menu.add(Menu.NONE,__MENU_1,Menu.NONE,"Speed");
  menu.add(Menu.NONE,__MENU_4,Menu.NONE,"Actions");
  menu.add(Menu.NONE,__MENU_6,Menu.NONE,"About");

  return true;
}


//----------------------------------------------------------------------------
private boolean setSpeed() {

  CharSequence _dialog_items[] = {
      "x 1",
      "x 2",
      "x 3",
      "x 4",
      "x 5",
      "x 6",
      "x 7",
      "x 10",
    };

  AlertDialog.Builder _builder = new AlertDialog.Builder(this);
  _builder.setTitle("Set speed");
  // The checked entry is Saturn.__speed used as a list index, and the tapped index goes straight
  // to Saturn.setSpeed. The stored value is therefore the position, not the label: picking "x 10"
  // sends 7.
  _builder.setSingleChoiceItems(_dialog_items,Saturn.__speed, new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog,int item) {
      Saturn.setSpeed((byte)item);
      // A single-choice dialog has no buttons here, so it is closed as soon as a choice is made.
      dialog.dismiss();
    }
  });
  AlertDialog dialog = _builder.create();
  dialog.show();

  return true;
}


//-----------------------------------------------------------------------------
private void doActions() {

  // setup the alert builder
  CharSequence __dialog_items[] = {
      "Press ON",
      "Soft reset",
      "Hard reset",
  };

  AlertDialog.Builder __builder = new AlertDialog.Builder(this);
  __builder.setTitle("Choose action to do:");
  // Items set with setItems close the dialog on tap, so no dismiss call is needed in this
  // listener.
  __builder.setItems(__dialog_items, new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog,int item) {
      switch (item) {
      case 0:
        Key.pressOn();
        break;
      case 1:
        // Soft reset only reinitializes the emulated CPU through cpuInit(false).
        Saturn.cpuInit(false);
        break;
      case 2:
        // Hard reset runs the same cpuInit(false) and then calls Saturn.writeNib with 2, 0 and 0.
        // That write is the only difference from a soft reset.
        Saturn.cpuInit(false);
        Saturn.writeNib((byte)2,0,(byte)0);
        break;

      default:
        break;
      }
    }
  });

  // create and show the alert dialog
  AlertDialog __dialog = __builder.create();
  __dialog.show();
}


//-----------------------------------------------------------------------------

private static boolean checkOff() {
  return Saturn.__sleep && !Lcd.__enableLcd;
}




//-----------------------------------------------------------------------------
//
//  onOptionsItemSelected()
//
//-----------------------------------------------------------------------------
@Override
public boolean onOptionsItemSelected(MenuItem item) {
  // Ids not matched below set this to false, which lets the framework carry on with its default
  // handling of the item.
  boolean handled = true;

  switch (item.getItemId()) {
  case __MENU_1:
    setSpeed();
    break;

  case __MENU_2:
  case __MENU_3:
  case __MENU_5:
    break;

  case __MENU_4:
    doActions();
    break;

  case __MENU_6:
    about();
    break;

  default:
    handled = false;
    break;
  }

  return handled;
}

//-----------------------------------------------------------------------------
// Dynamic layout

//-----------------------------------------------------------------------------
private void createFillTopN(TableLayout __tab) {

  __tab.setStretchAllColumns(true);
  __tab.setShrinkAllColumns(true);

  // A width of 0 with weight 1 makes every cell in a row share the width evenly. The table row
  // height of 0 with weight 1 below does the same for the rows.
  TableRow.LayoutParams __rowl = new TableRow.LayoutParams(0,TableRow.LayoutParams.MATCH_PARENT,1.0f);
  TableRow __row = new TableRow(this);

  // The only key in this row is built with arguments 0 and 0 and index 50; the bottom filler uses
  // index 51.
  __row.addView(new Key(this,0,0,50),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));
}

//-----------------------------------------------------------------------------
private void createFillBottomN(TableLayout __tab) {

  __tab.setStretchAllColumns(true);
  __tab.setShrinkAllColumns(true);

  TableRow.LayoutParams __rowl = new TableRow.LayoutParams(0,TableRow.LayoutParams.MATCH_PARENT,1.0f);
  TableRow __row = new TableRow(this);

  __row.addView(new Key(this,0,0,51),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));
}

//-----------------------------------------------------------------------------
private void createKeysN(TableLayout __tab) {

  // Builds nine rows. The first five rows hold six keys each (indices 0 to 29) and the last four
  // hold five (indices 30 to 49). Each Key gets a small number, a one-bit mask and a running
  // index.
  __tab.setStretchAllColumns(true);
  __tab.setShrinkAllColumns(true);

  // This one LayoutParams object is passed for every key in every row.
  TableRow.LayoutParams __rowl = new TableRow.LayoutParams(0,TableRow.LayoutParams.MATCH_PARENT,1.0f);
  TableRow __row = new TableRow(this);

  // -- Key A
  __row.addView(new Key(this,1,0x10,0),__rowl);
  // -- Key B
  __row.addView(new Key(this,8,0x10,1),__rowl);
  // -- Key C
  __row.addView(new Key(this,8,0x08,2),__rowl);
  // -- Key D
  __row.addView(new Key(this,8,0x04,3),__rowl);
  // -- Key E
  __row.addView(new Key(this,8,0x02,4),__rowl);
  // -- Key F
  __row.addView(new Key(this,8,0x01,5),__rowl);
  // Rows are appended top to bottom, and each gets an equal share of the table height through
  // weight 1.
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));

  // -- Key 7
  __row = new TableRow(this);
  __row.addView(new Key(this,2,0x10,6),__rowl);
  __row.addView(new Key(this,7,0x10,7),__rowl);
  __row.addView(new Key(this,7,0x08,8),__rowl);
  __row.addView(new Key(this,7,0x04,9),__rowl);
  __row.addView(new Key(this,7,0x02,10),__rowl);
  __row.addView(new Key(this,7,0x01,11),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));

  // -- Key 4
  __row = new TableRow(this);
  __row.addView(new Key(this,0,0x10,12),__rowl);
  __row.addView(new Key(this,6,0x10,13),__rowl);
  __row.addView(new Key(this,6,0x08,14),__rowl);
  __row.addView(new Key(this,6,0x04,15),__rowl);
  __row.addView(new Key(this,6,0x02,16),__rowl);
  __row.addView(new Key(this,6,0x01,17),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));

  // -- Key 1
  __row = new TableRow(this);
  __row.addView(new Key(this,3,0x10,18),__rowl);
  __row.addView(new Key(this,5,0x10,19),__rowl);
  __row.addView(new Key(this,5,0x08,20),__rowl);
  __row.addView(new Key(this,5,0x04,21),__rowl);
  __row.addView(new Key(this,5,0x02,22),__rowl);
  __row.addView(new Key(this,5,0x01,23),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));

  // -- Key 0
  __row = new TableRow(this);
  __row.addView(new Key(this,4,0x10,24),__rowl);
  __row.addView(new Key(this,4,0x10,25),__rowl);
  __row.addView(new Key(this,4,0x08,26),__rowl);
  __row.addView(new Key(this,4,0x04,27),__rowl);
  __row.addView(new Key(this,4,0x02,28),__rowl);
  __row.addView(new Key(this,4,0x01,29),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));

  // -- Key .
  __row = new TableRow(this);
  __row.addView(new Key(this,3,0x20,30),__rowl);
  __row.addView(new Key(this,3,0x08,31),__rowl);
  __row.addView(new Key(this,3,0x04,32),__rowl);
  __row.addView(new Key(this,3,0x02,33),__rowl);
  __row.addView(new Key(this,3,0x01,34),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));

  // -- Key +/-
  __row = new TableRow(this);
  __row.addView(new Key(this,2,0x20,35),__rowl);
  __row.addView(new Key(this,2,0x08,36),__rowl);
  __row.addView(new Key(this,2,0x04,37),__rowl);
  __row.addView(new Key(this,2,0x02,38),__rowl);
  __row.addView(new Key(this,2,0x01,39),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));

  // -- Key ENTER
  __row = new TableRow(this);
  __row.addView(new Key(this,1,0x20,40),__rowl);
  __row.addView(new Key(this,1,0x08,41),__rowl);
  __row.addView(new Key(this,1,0x04,42),__rowl);
  __row.addView(new Key(this,1,0x02,43),__rowl);
  __row.addView(new Key(this,1,0x01,44),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));

  // -- Key ON
  __row = new TableRow(this);
  // The ON key uses mask 0x8000, while every other key uses a bit from 0x01 to 0x20.
  __row.addView(new Key(this,0,0x8000,45),__rowl);
  __row.addView(new Key(this,0,0x08,46),__rowl);
  __row.addView(new Key(this,0,0x04,47),__rowl);
  __row.addView(new Key(this,0,0x02,48),__rowl);
  __row.addView(new Key(this,0,0x01,49),__rowl);
  __tab.addView(__row,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0,1.0f));
}


//-----------------------------------------------------------------------------
// Dynamic layout
//-----------------------------------------------------------------------------
public void doScreen(Resources res,boolean __orientationPortrait,boolean __skin) {

  // Setup display size
  DisplayMetrics dm = new DisplayMetrics();

  // Fills in the pixel size of the default display as it is currently oriented, so width and
  // height swap when the device rotates.
  getWindowManager().getDefaultDisplay().getMetrics(dm);
  int __nW = dm.widthPixels;
  int __nH = dm.heightPixels;
  float sfont = dm.scaledDensity;
  // Lcd, Util and Key are all sized before any Lcd or Key view is constructed below.
  Lcd.setSize(__nW,__nH);
  Util.initSkin(res,__nW,__nH,sfont);
  Key.setSizeP(__nW,__nH);

  // LCD, annunciators and bottom views
  __lcdView = new Lcd(this,0);
  __annView = new Lcd(this,1);
  __botView = new Lcd(this,2);

  // Linear view
  __linear = new LinearLayout(this);

  __linear.setOrientation(LinearLayout.VERTICAL);
  // Each view gets a fixed height from Util and weight 0, so the stack does not stretch. The order
  // of the addView calls puts the annunciators above the main LCD and the bottom strip below it.
  __linear.addView(__annView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Util.__hd_ann,0.0f));
  __linear.addView(__lcdView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Util.__hd_lcd,0.0f));
  __linear.addView(__botView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Util.__hd_bot,0.0f));

  // Keys
  __keysTableN = new TableLayout(this);
  createKeysN(__keysTableN);
  __linear.addView(__keysTableN,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Util.__hd_key,0.0f));
  // Every view is rebuilt on each call to doScreen, and setContentView replaces whatever the
  // activity showed before.
  setContentView(__linear);

}

//-----------------------------------------------------------------------------

@Override
public void onCreate(Bundle savedInstanceState) {

  super.onCreate(savedInstanceState);

  // Android requires requestWindowFeature to be called before setContentView, which doScreen
  // reaches only at the end of onCreate.
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
          WindowManager.LayoutParams.FLAG_FULLSCREEN);     
  // Util gets the activity and the data directory before reLoad and doScreen run.
  Util.__context = this;
  // From API 19 the app-specific external files directory is used; older versions use a fixed
  // subfolder of shared external storage.
  if (Build.VERSION.SDK_INT >= 19) {
    Util.__dataDir = getExternalFilesDir(null).getPath();
  } else {
    Util.__dataDir = Environment.getExternalStorageDirectory().getPath()+"/go42s";
  }

  // Create emulator
  reLoad(false);
  // doScreen needs the emulator to exist first, because it reads Saturn.__portrait.
  doScreen(getResources(),Saturn.__portrait,true);
}

/**
 * Creates the emulator once and starts its thread when start is true. Saved state is loaded only
 * on the first creation, while Saturn.__valid is still false.
 */
private void reLoad(boolean start) {

  // Saturn
  if (Saturn.__saturn == null) {
    // Saturn.__saturn is checked right after construction, so a construction that leaves it null
    // leads to the error toast.
    new Saturn();
    if (Saturn.__saturn != null) {
      // Setting __valid to true afterwards means later creations skip loading until something
      // clears it again.
      if (!Saturn.__valid) {
        Util.loadCalc(Util.__saveName,start);
      }
      Saturn.__valid = true;
      if (start) {
        Saturn.__saturn.start();
      }
    }
    else {
      Toast.makeText(this, "Error starting emulation",Toast.LENGTH_SHORT).show();
    }
  }
  else {
    // An instance whose thread is alive is left alone, so repeated lifecycle calls do nothing. On
    // this path Lcd.start runs before the thread is started.
    if (!Saturn.__saturn.isAlive()) {
      if (start) {
        Lcd.start();
        Saturn.__saturn.start();
      }
    }
  }
}

@Override
protected void onRestart() {

  super.onRestart();
  // onRestart, onStart and onResume all call reLoad(true). On first launch, onCreate's
  // reLoad(false) creates the emulator without starting it, onStart then starts the thread, and
  // onResume finds the thread alive.
  reLoad(true);
}

@Override
protected void onStart() {

  super.onStart();
  reLoad(true);
}

@Override
protected void onResume() {

  super.onResume();
  reLoad(true);
}

@Override
protected void onPause() {

  super.onPause();
  // Save calculator
  if (Saturn.kill()) {
    // The calculator is saved under Util.__saveName only when Saturn.kill() returns true.
    Util.saveCalc(Util.__saveName);
  }
}

@Override
protected void onStop() {

  super.onStop();
}

@Override
protected void onDestroy() {

  super.onDestroy();
  finish();
}
//-----------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
