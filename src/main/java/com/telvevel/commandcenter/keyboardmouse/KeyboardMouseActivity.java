/*
 * Turns the phone into a remote keyboard, touchpad and scroll wheel for a connected computer.
 * Typed text, function-key buttons and the scroll strip become command strings that ProcessCommand
 * hands to ConnectionManager on a new thread. Touch-panel gestures instead go straight to
 * Class_UDP_Client.SendData as numbered codes prefixed with the app password. A polling thread
 * posts DETECT_DISPLAY every 250 ms, and the handler compares the visible window frame with the
 * screen height to tell whether the soft keyboard is up, then rearranges the layout. Modifier
 * latches are kept as four 0/1 fields folded into ComboFN, and pre-draw listeners record view
 * sizes and positions that later steps depend on.
 */
package com.telvevel.commandcenter.keyboardmouse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.commandcenter.Class_UDP_Client;
import com.telvevel.commandcenter.CommandCenter;
import com.telvevel.commandcenter.ConnectionManager;
import com.telvevel.commandcenter.R;

public class KeyboardMouseActivity extends Activity {

	private static final String CLASSTAG = KeyboardMouseActivity.class.getSimpleName();
	
	private Context context = null;
	private CommandCenter app = null;
	/**
	 * Refilled on every DETECT_DISPLAY with the window's visible frame, which shrinks while the
	 * soft keyboard covers part of the screen.
	 */
	private Rect DisplayArea = null;
	/**
	 * True while the layout is arranged for a visible soft keyboard; starting true makes the first
	 * detection of a hidden keyboard run the collapse branch once.
	 */
	private boolean DisplayKB = true;
	
	//UI Control
	private RelativeLayout RelativeLayout_Control_D_PAD = null, RelativeLayout_ScrollBar_MainFrame = null, RelativeLayout_Touch_Area = null, RelativeLayout_IMM_Area = null;
	/**
	 * Switch_D_PAD tracks the D-pad frame's visibility; Switch_Info is the flag SetUIControl flips
	 * for the scroll bar frame.
	 */
	private boolean Switch_D_PAD = false, Switch_Info = false;
	/**
	 * FN_* hold 0 or 1. ScrollBar_Locate_S/E bound the central zone where a scroll drag must
	 * start, and ScrollBar_Space_S/E bound how far the thumb may travel.
	 */
	private int FN_Shift = 0, FN_Ctrl = 0, FN_Alt = 0, FN_Window = 0, RelativeLayout_FN_MainFrame_Height, RelativeLayout_ScrollBar_MainFrame_Width, RelativeLayout_ScrollBar_MainFrame_Height, Scroll_Bar_HalfHeight, ScrollBar_Locate_S, ScrollBar_Locate_E, ScrollBar_Space_S, ScrollBar_Space_E, Touch_Panel_Middle_Width, DefaultLayoutWidth, DefaultLayoutHeight, DisplayKB_Height;
	private RelativeLayout RelativeLayout_FN_MainFrame = null;
	private ImageButton BTN_FN_Shift = null, BTN_FN_Ctrl = null, BTN_FN_Alt = null, BTN_FN_Window = null, BTN_Switch_D_PAD = null, BTN_Switch_ScrollBar = null, BTN_Switch_Info = null;
    private ImageView ImageView_Scroll_Bar = null, Touch_Panel_Middle = null;
    private TextView TextView_Detect_TextSize = null, TextView_FN_Shift = null, TextView_FN_Ctrl = null, TextView_FN_Alt = null, TextView_FN_Esc = null, TextView_FN_Tab = null, TextView_FN_Delete = null, TextView_FN_F1 = null, TextView_FN_F2 = null, TextView_FN_F3 = null, TextView_FN_F4 = null, TextView_FN_F5 = null, TextView_FN_F6 = null, TextView_FN_F7 = null, TextView_FN_F8 = null, TextView_FN_F9 = null, TextView_FN_F10 = null, TextView_FN_F11 = null, TextView_FN_F12 = null;
    private ImageButton BTN_FN_SendMessages = null;
    private TextView TextView_FN_Send = null;
    /**
     * Baseline Y positions captured once, so DETECT_DISPLAY can move views by 50 px and later put
     * them back.
     */
    private float ScrollBar_Y = 0, Switch_D_PAD_Y = 0, Switch_ScrollBar_Y = 0, Switch_Info_Y = 0;
	
	/**
	 * Detect_TextSize starts at 10 and is stepped by the text-fit listener until the probe text no
	 * longer fits the Shift button.
	 */
	private int BTN_FN_Shift_Width = 0, BTN_FN_Shift_Height = 0, Detect_TextSize = 10;
	/**
	 * Message ids that the handler switches on.
	 */
	private static final int SHOW_INPUTKEYBOARD = 40961, DETECT_DISPLAY = 40962;
	
	private InputMethodManager IMM = null;
	private EditText InputKeyboardTemp = null;
	/**
	 * ComboFN holds one digit per modifier in the order Shift, Ctrl, Window, Alt; "0000" means
	 * none is latched.
	 */
	private String STR_Temp = "", ComboFN = "0000";
	/**
	 * Created lazily by the handler; the local DM in onCreate is a separate object.
	 */
	private DisplayMetrics DM = null;
	
	//Touch Scroll Bar
	private boolean Touch_Scrollbar = false;
	/**
	 * Y of the last accepted scroll-bar touch; 0 means no drag has been started by a touch inside
	 * the grab zone.
	 */
	private int Compare_Touch_Y = 0;
	
	//Dialog
	private Dialog ManualDialog = null;
	
	//Mouse Event
	private float Touch_X = 0, Touch_Y = 0, Touch_First_X = 0, Touch_First_Y = 0, Touch_Second_X = 0, Touch_Second_Y = 0;
	private long TimeWatch_MouseDown = 0, TimeWatch_MouseUp = 0;
	/**
	 * Gesture state shared between the UI thread and the short-lived timing threads started from
	 * the touch panel listener.
	 */
	private boolean MouseDown_Once = false, MouseDown_Twice = false, MouseDown_Wait = false, MouseDrop = false, Interrupt_Event = false;
	
	//Display detection, until the activity is destroyed
	private volatile boolean Detect_Running = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // context is later handed to each ConnectionManager; app is the Application object cast to
        // CommandCenter, whose fields carry the running tab, connection IP and layout heights.
        context=getApplicationContext();
		app=(CommandCenter)context.getApplicationContext();
		
		setContentView(R.layout.keyboardmouse);
		
		//Get default layout width and height
		DisplayMetrics DM = new DisplayMetrics();
		// Screen size read once here; DefaultLayoutHeight is the reference that DETECT_DISPLAY
		// uses to tell whether the keyboard is hidden.
		getWindowManager().getDefaultDisplay().getMetrics(DM);
		DefaultLayoutWidth = DM.widthPixels;
		DefaultLayoutHeight = DM.heightPixels;
		
		//Get Send button layout and detect RelativeLayout_FN_MainFrame's height
		BTN_FN_SendMessages = (ImageButton) findViewById(R.id.BTN_FN_SendMessages);
		RelativeLayout_FN_MainFrame = (RelativeLayout) findViewById(R.id.RelativeLayout_FN_MainFrame);
		ViewTreeObserver ViewTreeObserver_RelativeLayout_FN_MainFrame = RelativeLayout_FN_MainFrame.getViewTreeObserver();
		// A pre-draw callback runs once the frame has been measured; it records the height,
		// removes itself so it runs only once, and returns true so drawing goes ahead.
		ViewTreeObserver_RelativeLayout_FN_MainFrame.addOnPreDrawListener(new OnPreDrawListener() {
			public boolean onPreDraw() {
				RelativeLayout_FN_MainFrame_Height = RelativeLayout_FN_MainFrame.getMeasuredHeight();
				 ViewTreeObserver Object_ViewTreeObserver = RelativeLayout_FN_MainFrame.getViewTreeObserver();
				 Object_ViewTreeObserver.removeOnPreDrawListener(this);
	             return true;
	          }
		});

		//Get buttons layout
		BTN_FN_Shift = (ImageButton) findViewById(R.id.BTN_FN_Shift);
		BTN_FN_Ctrl = (ImageButton) findViewById(R.id.BTN_FN_Ctrl);
		BTN_FN_Alt = (ImageButton) findViewById(R.id.BTN_FN_Alt);
		BTN_FN_Window = (ImageButton) findViewById(R.id.BTN_FN_Window);
		ViewTreeObserver ViewTreeObserver_BTN_FN_Shift = BTN_FN_Shift.getViewTreeObserver();
		// Records the Shift button's measured size, which serves as the box every function-key
		// label has to fit into.
		ViewTreeObserver_BTN_FN_Shift.addOnPreDrawListener(new OnPreDrawListener() {
			 public boolean onPreDraw() {
		         BTN_FN_Shift_Width = BTN_FN_Shift.getMeasuredWidth();
		         BTN_FN_Shift_Height = BTN_FN_Shift.getMeasuredHeight();
		         ViewTreeObserver Object_ViewTreeObserver = BTN_FN_Shift.getViewTreeObserver();
		         Object_ViewTreeObserver.removeOnPreDrawListener(this);
			     return true;
			 }
		});
		
		//Get textview layout
		TextView_FN_Shift = (TextView) findViewById(R.id.TextView_FN_Shift);
		TextView_FN_Ctrl = (TextView) findViewById(R.id.TextView_FN_Ctrl);
		TextView_FN_Alt = (TextView) findViewById(R.id.TextView_FN_Alt);
		TextView_FN_Esc = (TextView) findViewById(R.id.TextView_FN_Esc);
		TextView_FN_Tab = (TextView) findViewById(R.id.TextView_FN_Tab);
		TextView_FN_Delete = (TextView) findViewById(R.id.TextView_FN_Delete);
		TextView_FN_F1 = (TextView) findViewById(R.id.TextView_FN_F1);
		TextView_FN_F2 = (TextView) findViewById(R.id.TextView_FN_F2);
		TextView_FN_F3 = (TextView) findViewById(R.id.TextView_FN_F3);
		TextView_FN_F4 = (TextView) findViewById(R.id.TextView_FN_F4);
		TextView_FN_F5 = (TextView) findViewById(R.id.TextView_FN_F5);
		TextView_FN_F6 = (TextView) findViewById(R.id.TextView_FN_F6);
		TextView_FN_F7 = (TextView) findViewById(R.id.TextView_FN_F7);
		TextView_FN_F8 = (TextView) findViewById(R.id.TextView_FN_F8);
		TextView_FN_F9 = (TextView) findViewById(R.id.TextView_FN_F9);
		TextView_FN_F10 = (TextView) findViewById(R.id.TextView_FN_F10);
		TextView_FN_F11 = (TextView) findViewById(R.id.TextView_FN_F11);
		TextView_FN_F12 = (TextView) findViewById(R.id.TextView_FN_F12);
		TextView_FN_Send = (TextView) findViewById(R.id.TextView_FN_Send);
		
		//Get textview layout and compare it with the button's width and height, then set the textviews' textsize to fit the buttons 
		TextView_Detect_TextSize = (TextView) findViewById(R.id.TextView_Detect_TextSize);
		ViewTreeObserver ViewTreeObserver_TextView_Detect_TextSize = TextView_Detect_TextSize.getViewTreeObserver();
		// Fits the labels: on each pre-draw the probe text grows by one size until it measures
		// larger than the Shift button. Example: from 10, with 14 the first size that overflows,
		// sizes climb 11 to 14; the next pass sees the overflow, sets 13 on the probe and on every
		// label, and removes the listener.
		ViewTreeObserver_TextView_Detect_TextSize.addOnPreDrawListener(new OnPreDrawListener() {
		    public boolean onPreDraw() {
		    	// Does nothing until the Shift button's size has been recorded, since a 0 width
		    	// would count as an overflow straight away.
		    	if((BTN_FN_Shift_Width > 0) && (BTN_FN_Shift_Height > 0)) {
			    	if((TextView_Detect_TextSize.getMeasuredWidth() > BTN_FN_Shift_Width) || (TextView_Detect_TextSize.getMeasuredHeight() > BTN_FN_Shift_Height)) {
			    		Detect_TextSize = Detect_TextSize - 1;
			    		TextView_Detect_TextSize.setTextSize(Detect_TextSize);
			    		TextView_FN_Shift.setTextSize(Detect_TextSize);
			    		TextView_FN_Ctrl.setTextSize(Detect_TextSize);
			    		TextView_FN_Alt.setTextSize(Detect_TextSize);
			    		TextView_FN_Esc.setTextSize(Detect_TextSize);
			    		TextView_FN_Tab.setTextSize(Detect_TextSize);
			    		TextView_FN_Delete.setTextSize(Detect_TextSize);
			    		TextView_FN_F1.setTextSize(Detect_TextSize);
			    		TextView_FN_F2.setTextSize(Detect_TextSize);
			    		TextView_FN_F3.setTextSize(Detect_TextSize);
			    		TextView_FN_F4.setTextSize(Detect_TextSize);
			    		TextView_FN_F5.setTextSize(Detect_TextSize);
			    		TextView_FN_F6.setTextSize(Detect_TextSize);
			    		TextView_FN_F7.setTextSize(Detect_TextSize);
			    		TextView_FN_F8.setTextSize(Detect_TextSize);
			    		TextView_FN_F9.setTextSize(Detect_TextSize);
			    		TextView_FN_F10.setTextSize(Detect_TextSize);
			    		TextView_FN_F11.setTextSize(Detect_TextSize);
			    		TextView_FN_F12.setTextSize(Detect_TextSize);
			    		TextView_FN_Send.setTextSize(Detect_TextSize);
			    		
				    	ViewTreeObserver Object_ViewTreeObserver = TextView_Detect_TextSize.getViewTreeObserver();
					    Object_ViewTreeObserver.removeOnPreDrawListener(this);
			    	}
			    	
			    	// Also runs in the overflow pass, so the probe ends one size above the labels;
			    	// after that the listener is gone and nothing reads the probe again.
			    	Detect_TextSize = Detect_TextSize + 1;
			    	TextView_Detect_TextSize.setTextSize(Detect_TextSize);
		    	}
		       return true;
		    }
		});
		
		//Get buttons and RelativeLayout control UI switch
		RelativeLayout_Control_D_PAD = (RelativeLayout) findViewById(R.id.RelativeLayout_Control_D_PAD);
		BTN_Switch_D_PAD = (ImageButton) findViewById(R.id.BTN_Switch_D_PAD);
		BTN_Switch_ScrollBar = (ImageButton) findViewById(R.id.BTN_Switch_ScrollBar);
		BTN_Switch_Info = (ImageButton) findViewById(R.id.BTN_Switch_Info);
		ViewTreeObserver ViewTreeObserver_BTN_Switch_D_PAD = BTN_Switch_D_PAD.getViewTreeObserver();
		// getY is 0 until the button has been placed, so the baseline is taken from the first
		// pre-draw that reports a positive Y.
		ViewTreeObserver_BTN_Switch_D_PAD.addOnPreDrawListener(new OnPreDrawListener() {
		    public boolean onPreDraw() {
		    	if(BTN_Switch_D_PAD.getY() > 0) {
		    		Switch_D_PAD_Y = BTN_Switch_D_PAD.getY();

			    	ViewTreeObserver Object_ViewTreeObserver = BTN_Switch_D_PAD.getViewTreeObserver();
				    Object_ViewTreeObserver.removeOnPreDrawListener(this);
		    	}
		    	
		       return true;
		    }
		});
		ViewTreeObserver ViewTreeObserver_BTN_Switch_ScrollBar = BTN_Switch_ScrollBar.getViewTreeObserver();
		ViewTreeObserver_BTN_Switch_ScrollBar.addOnPreDrawListener(new OnPreDrawListener() {
		    public boolean onPreDraw() {
		    	if((Switch_D_PAD_Y > 0) && (BTN_Switch_ScrollBar.getY() > Switch_D_PAD_Y)) {
		    		Switch_ScrollBar_Y = BTN_Switch_ScrollBar.getY();

			    	ViewTreeObserver Object_ViewTreeObserver = BTN_Switch_ScrollBar.getViewTreeObserver();
				    Object_ViewTreeObserver.removeOnPreDrawListener(this);
		    	}
		    	
		       return true;
		    }
		});
		ViewTreeObserver ViewTreeObserver_BTN_Switch_Info = BTN_Switch_Info.getViewTreeObserver();
		ViewTreeObserver_BTN_Switch_Info.addOnPreDrawListener(new OnPreDrawListener() {
		    public boolean onPreDraw() {
		    	if((Switch_D_PAD_Y > 0) && (Switch_ScrollBar_Y > 0) && (BTN_Switch_Info.getY() > Switch_ScrollBar_Y)) {
		    		Switch_Info_Y = BTN_Switch_Info.getY();

			    	ViewTreeObserver Object_ViewTreeObserver = BTN_Switch_Info.getViewTreeObserver();
				    Object_ViewTreeObserver.removeOnPreDrawListener(this);
		    	}
		    	
		       return true;
		    }
		});
		
		// Built once, with no title and no cancel by touch or back key, so ShowManual's close
		// image is the way it gets dismissed.
		if(ManualDialog == null) {
			ManualDialog = new Dialog(this, android.R.style.Theme_Dialog);
			ManualDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ManualDialog.setContentView(R.layout.manual);
			ManualDialog.setCanceledOnTouchOutside(false);
			ManualDialog.setCancelable(false);
			ManualDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ManualDialog.dismiss();
				}
				
			});
		}
		
		//RelativeLayout
		RelativeLayout_ScrollBar_MainFrame = (RelativeLayout) findViewById(R.id.RelativeLayout_ScrollBar_MainFrame);
        ImageView_Scroll_Bar = (ImageView) findViewById(R.id.ImageView_Scroll_Bar);
	    RelativeLayout_Touch_Area = (RelativeLayout) findViewById(R.id.RelativeLayout_Touch_Area);
        Touch_Panel_Middle = (ImageView) findViewById(R.id.touch_panel_middle);
        RelativeLayout_IMM_Area = (RelativeLayout) findViewById(R.id.RelativeLayout_IMM_Area);
        InputKeyboardTemp = (EditText) findViewById(R.id.InputKeyboardTemp);
        
       // Keyboard Pop up
        handler.sendEmptyMessageDelayed(SHOW_INPUTKEYBOARD, 100);
        
        // Polls until onDestroy clears Detect_Running, posting DETECT_DISPLAY only while this
        // screen is the app's running tab. The work itself is done by the handler because views
        // may only be changed on the UI thread.
        new Thread() {
        	public void run() {
        	   while(Detect_Running) {
	        	   if(app.Running_Tab == app.Running_Tab_KBMouse)
	        		   handler.sendEmptyMessage(DETECT_DISPLAY);

	        	   try {
	        		   Thread.sleep(250);
	        	   } catch (InterruptedException e) {
	        		   e.printStackTrace();
	        	   }
        	   }
        	}
        }.start();
        
  	    // Gives pressed feedback on the Window key and, on release, sends Window with the current
  	    // combo unless the key is latched. It returns false so the long-click listener still gets
  	    // the event.
  	    BTN_FN_Window.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 if(event.getAction() == MotionEvent.ACTION_DOWN) {
					 BTN_FN_Window.setBackgroundResource(R.drawable.btn_fn_window_mousedown);
				 }
				 else if(event.getAction() == MotionEvent.ACTION_UP) {
					 if(FN_Window == 0) {
						 BTN_FN_Window.setBackgroundResource(R.drawable.btn_fn_window);
						 ProcessCommand("@@FNKEY@@" + ComboFN + "|" + "Window");
					 }
				 }
				 
				return false;
			}
		});
  	    
  	    // A long press toggles the Window latch and rebuilds ComboFN; for example, with Shift
  	    // latched and Window off, the combo goes from "1000" to "1010".
  	    BTN_FN_Window.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				 if(FN_Window == 1) {
					 BTN_FN_Window.setBackgroundResource(R.drawable.btn_fn_window);
					 FN_Window = 0;
				 }
				 else {
					 BTN_FN_Window.setBackgroundResource(R.drawable.btn_fn_window_mousedown);
					 FN_Window = 1;
				 }
				 
				 ComboFN = String.format("%d%d%d%d", FN_Shift, FN_Ctrl, FN_Window, FN_Alt);
				
				 return true;
			}
		});
  	    
	    // Shows the Send label and button style while there is text, and the enter style when the
	    // field is empty, matching the two branches of SendMessages.
	    InputKeyboardTemp.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 0) {
					TextView_FN_Send.setVisibility(View.INVISIBLE);
					BTN_FN_SendMessages.setBackgroundResource(R.drawable.btn_fn_enter_selector);
				}
				else {
					BTN_FN_SendMessages.setBackgroundResource(R.drawable.btn_fn_selector);
					TextView_FN_Send.setVisibility(View.VISIBLE);
				}

			}
		});
	    
	    // Scroll strip: a press inside the central zone arms a drag; moves drag the thumb and send
	    // one scroll step per small move; lifting the finger recentres the thumb and disarms the
	    // drag.
	    RelativeLayout_ScrollBar_MainFrame.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int X =  (int) event.getX(), Y = (int) event.getY();
				
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A press outside the zone leaves Compare_Touch_Y at 0, and both move
						// branches then ignore the gesture.
						if(X > 0 && X < RelativeLayout_ScrollBar_MainFrame_Width && Y > ScrollBar_Locate_S && Y < ScrollBar_Locate_E) {
							Compare_Touch_Y = Y;
				    		ImageView_Scroll_Bar.setImageResource(R.drawable.scrollbar_bar_mousedown);
						}
						
						break;
					case MotionEvent.ACTION_UP:
						Touch_Scrollbar = false;
			    		Compare_Touch_Y = 0;
			    		ImageView_Scroll_Bar.setImageResource(R.drawable.scrollbar_bar);
			    		ImageView_Scroll_Bar.setY((RelativeLayout_ScrollBar_MainFrame_Height / 2) - (Scroll_Bar_HalfHeight));					
						
						break;
					case MotionEvent.ACTION_MOVE:
						if(X > 0 && X < RelativeLayout_ScrollBar_MainFrame_Width) {
							if(Touch_Scrollbar) {
								// While dragging, the thumb follows the finger but only within the
								// travel range between ScrollBar_Space_S and ScrollBar_Space_E.
								if(Y > ScrollBar_Space_S && Y < ScrollBar_Space_E && Compare_Touch_Y != 0) {
									ImageView_Scroll_Bar.setY((Y - Scroll_Bar_HalfHeight));
									
					    			// Only moves of under 10 px since the last point send a step,
					    			// and the half the finger is in picks the direction. Example:
					    			// height 400, Y 250 to 256 sends DOWN; a 15 px jump sends
					    			// nothing but still updates Compare_Touch_Y.
					    			if(Math.abs(Y - Compare_Touch_Y) < 10) {
				    					if(Y > (RelativeLayout_ScrollBar_MainFrame_Height / 2))
				    						ProcessCommand("@@SCROLL@@DOWN");
				    					else
				    						ProcessCommand("@@SCROLL@@UP");
									}
					    			Compare_Touch_Y = Y;
								}
							}
							else {
								// The drag only begins once the finger has left the central zone
								// while staying inside the thumb's travel range.
								if(((Y > ScrollBar_Space_S && Y < ScrollBar_Locate_S) || (Y > ScrollBar_Locate_E && Y < ScrollBar_Space_E)) && Compare_Touch_Y != 0) {
									Touch_Scrollbar = true;
									ImageView_Scroll_Bar.setY((Y - Scroll_Bar_HalfHeight));	
									
									if(Math.abs(Y - Compare_Touch_Y) < 10) {
										if(Y > (RelativeLayout_ScrollBar_MainFrame_Height / 2))
				    						ProcessCommand("@@SCROLL@@DOWN");
				    					else
				    						ProcessCommand("@@SCROLL@@UP");
									}
									Compare_Touch_Y = Y;
								}
							}
						}
						
						break;
				}
			
				return true;
			}
	    });

	    // Touchpad: a quick tap sends 1001, and two quick taps within 30 px send 1002. A press
	    // held 1.5 s without moving sends 1005, and a slower release sends 1004. Moving after a
	    // second press sends 1003 once, and every move over 1 px sends 1006 with the integer
	    // offset.
	    Touch_Panel_Middle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Interrupt_Event = false;
						new Thread() {
			        		public void run() {
			        			try {
			        				int i;
			        				
			        				// Fifteen sleeps of 100 ms; a release or a move of over 5 px
			        				// sets Interrupt_Event and breaks out early, so i is 15 only
			        				// for an undisturbed 1.5 s hold.
			        				for(i = 0; i <= 14; i++) {
			        					Thread.sleep(100);
					        			
					        			if(Interrupt_Event) {
					        				break;
					        			}
			        				}
			        				
				        			if(i == 15) {
				        				MouseDown_Once = false;
				        				MouseDown_Twice = false;
				        				MouseDrop = false;
				        				Class_UDP_Client.SendData(app.GetConnectIP(), app.getPassword() + "1005");
				        			}
			        			} catch (Exception e) {
			        				Log.e("Desk Remote App", CLASSTAG, e);
				        		}
			        		}
						}.start();
						
						TimeWatch_MouseDown = System.currentTimeMillis();
						MouseDown_Wait = false;
						
						// A second press while the first tap is still pending: MouseDown_Wait was
						// just cleared, so the first tap's 200 ms check sends nothing. The release
						// of this second press then runs its own check, which finds
						// MouseDown_Twice.
						if(MouseDown_Once) {
							Interrupt_Event = true;
							MouseDown_Once = false;
							MouseDown_Twice = true;
							Touch_Second_X = event.getX();
							Touch_Second_Y = event.getY();
						}
						else {
							MouseDown_Once = true;
							Touch_First_X = event.getX();
							Touch_First_Y = event.getY();
						}
						
						// Zeroed so the first move only stores a position and sends no offset.
						Touch_X = 0;
						Touch_Y = 0;
						break;
					case MotionEvent.ACTION_UP:
						Interrupt_Event = true;
						TimeWatch_MouseUp = System.currentTimeMillis();
						
						// Releases within 200 ms count as taps and are decided after a further 200
						// ms, during which a new press can turn them into a double tap.
						if( ((TimeWatch_MouseUp - TimeWatch_MouseDown) < 200)) {
							new Thread() {
								public void run() {
									try {										
										// A press during the 200 ms sleep clears this flag and
										// cancels this check.
										MouseDown_Wait = true;
									    Thread.sleep(200);
										
										if(MouseDown_Once && MouseDown_Wait) {
						        			MouseDown_Once = false;
											Class_UDP_Client.SendData(app.GetConnectIP(), app.getPassword() + "1001");
										}
						        		else if(MouseDown_Twice && MouseDown_Wait) {
								        	// Example: first press at (100,100) and second at
								        	// (120,90) differ by 20 and 10, both under 30, so 1002
								        	// is sent; a second press further away sends nothing.
								        	if((Math.abs(Touch_Second_X - Touch_First_X) < 30) && (Math.abs(Touch_Second_Y - Touch_First_Y) < 30)) 
							        			Class_UDP_Client.SendData(app.GetConnectIP(), app.getPassword() + "1002");
								        	MouseDown_Twice = false;
							        	}
									
										MouseDrop = false;
										MouseDown_Wait = false;
									} catch (Exception e) {
										Log.e("Desk Remote App", CLASSTAG, e);
							        }
								}
							}.start();
						}
						else {
		        			// A release after 200 ms or more ends the gesture: all tap state is
		        			// cleared and 1004 is sent.
		        			MouseDown_Once = false;
		        			MouseDown_Twice = false;
				        	MouseDrop = false;
		        			Class_UDP_Client.SendData(app.GetConnectIP(), app.getPassword() + "1004");
						}
						
						break;
					case MotionEvent.ACTION_MOVE:
						// Needs a stored previous position; because 0 stands for none, a previous
						// point with a 0 coordinate sends nothing.
						if(Touch_X > 0 && Touch_Y > 0) {
							if(Math.abs(event.getX() - Touch_X) > 5 || Math.abs(event.getY() - Touch_Y) > 5) {
								Interrupt_Event = true;
								
								if(MouseDown_Twice && !MouseDrop) {
									MouseDrop = true;
									Class_UDP_Client.SendData(app.GetConnectIP(), app.getPassword() + "1003");
								}
							}
							
							// Offsets are truncated toward zero. Example: from (50,80) to
							// (53.7,78.2) sends 1006 followed by "3,-1".
							if(Math.abs(event.getX() - Touch_X) > 1 || Math.abs(event.getY() - Touch_Y) > 1)
								Class_UDP_Client.SendData(app.GetConnectIP(), app.getPassword() + "1006" + String.valueOf(((int) (event.getX() - Touch_X))) + "," + String.valueOf((int) (event.getY() - Touch_Y)));
						}
						
						Touch_X = event.getX();
						Touch_Y = event.getY();
						
						break;
				}
				
				return true;
			}
	    });	    
	}
	
	@Override
	protected void onDestroy() {
		// The polling thread sees this at its next wake, within 250 ms, and stops posting.
		Detect_Running = false;
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On key-up, Enter sends STR_Temp as a string command and Delete sends BACKSPACE with the
		// current combo; all other keys get the default handling.
		if(event.getAction() == KeyEvent.ACTION_UP) {
			switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_ENTER:
					ProcessCommand("@@STR@@" + STR_Temp);
					
					return true;
				case KeyEvent.KEYCODE_DEL:
					ProcessCommand("@@FNKEY@@" + ComboFN + "|" + "BACKSPACE");
					
					return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Created on the UI thread, so messages from the polling thread and the delayed post run where
	 * views can be changed.
	 */
	private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// Filled on the first message and reused after that.
        	if(DM == null) {
    			DM = new DisplayMetrics();
    			getWindowManager().getDefaultDisplay().getMetrics(DM);
        	}
        	
	        switch(msg.what) {
		        case SHOW_INPUTKEYBOARD:
		        	Scroll_Bar_HalfHeight = ImageView_Scroll_Bar.getHeight() / 2;
		    		RelativeLayout_ScrollBar_MainFrame_Width = RelativeLayout_ScrollBar_MainFrame.getWidth();
		    		RelativeLayout_ScrollBar_MainFrame_Height = RelativeLayout_ScrollBar_MainFrame.getHeight();
		    		// Example: frame height 400 and thumb height 60 give a half height of 30, a
		    		// grab zone of 185 to 215 and thumb travel from 30 to 370.
		    		ScrollBar_Locate_S = (RelativeLayout_ScrollBar_MainFrame_Height / 2) - (Scroll_Bar_HalfHeight / 2);
		    		ScrollBar_Locate_E = (RelativeLayout_ScrollBar_MainFrame_Height / 2) + (Scroll_Bar_HalfHeight / 2);
		    		ScrollBar_Space_S = Scroll_Bar_HalfHeight;
		    		ScrollBar_Space_E = RelativeLayout_ScrollBar_MainFrame_Height - Scroll_Bar_HalfHeight;
		    		Touch_Panel_Middle_Width = DM.widthPixels - RelativeLayout_Control_D_PAD.getWidth() - 30;
					IMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Toggles the soft keyboard so it comes up when the screen opens; IMM is first
					// set here, and SetUIControl's keyboard branches rely on this step having run.
					IMM.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

					break;
		        case DETECT_DISPLAY:
					DisplayArea = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(DisplayArea);
					// With no keyboard the visible height equals the screen height minus the
					// frame's top. Example: screen 1280 and top 50 give 1230; a frame bottom of
					// 1280 matches, while a keyboard that lifts the bottom to 700 gives 650.
					int DetectDefaultHeight = DefaultLayoutHeight - DisplayArea.top;
					int GetDisplayHeight = DisplayArea.bottom - DisplayArea.top;

        			// Taken on the first pass, before any setY below moves the frame.
        			if(ScrollBar_Y == 0)
        				ScrollBar_Y = RelativeLayout_ScrollBar_MainFrame.getY();
					
					//Visible height equals the default height, so the soft keyboard is hidden: move the controls down and let the touch area fill the height
		    		if(GetDisplayHeight == DetectDefaultHeight) {
		    			// Runs only on the change from shown to hidden, so the layout is not
		    			// redone every 250 ms.
		    			if(DisplayKB) {
		        			RelativeLayout_ScrollBar_MainFrame.setY(ScrollBar_Y + 50);
		        			
		        			if((Switch_D_PAD_Y > 0) && (Switch_ScrollBar_Y > 0) && (Switch_Info_Y > 0)) {
			    				BTN_Switch_D_PAD.setY(Switch_D_PAD_Y + 50);
				    			BTN_Switch_ScrollBar.setY(Switch_ScrollBar_Y + 50);
				    			BTN_Switch_Info.setY(Switch_Info_Y + 50);
		        			}
					    	
							RelativeLayout_FN_MainFrame.setVisibility(View.GONE);
							RelativeLayout_IMM_Area.setVisibility(View.GONE);
							// The touch area takes the screen width minus the D-pad width and 20
							// px, and the full height, while the function keys and input row are
							// gone.
							RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(DM.widthPixels - RelativeLayout_Control_D_PAD.getWidth() - 20, ViewGroup.LayoutParams.MATCH_PARENT);
                            Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                            Params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			    			Params.setMargins(0, 0, 0, 0);
			    			RelativeLayout_Touch_Area.setLayoutParams(Params);
			    			
			    			DisplayKB = false;
							// 0 tells SendMessages to place its toast at app.Toast_Position_Y.
							app.DisplayHeight = 0;
		    			}
		    			
		    			break;
		    		}
		    		else {
		    			// Example: a visible height of 650, a title logo of 80 and a function
		    			// frame of 120 leave 450, so the touch area below is sized to 440.
		    			GetDisplayHeight = GetDisplayHeight - app.Title_Logo_Height - RelativeLayout_FN_MainFrame_Height;
		    		}
		    		
					//Soft keyboard is shown: relayout only when the visible height changed or the keyboard was hidden before
					if(DisplayKB_Height == GetDisplayHeight && DisplayKB) {
						
					}
					else {
			    		RelativeLayout_ScrollBar_MainFrame.setY(ScrollBar_Y);
			    		
	        			if((Switch_D_PAD_Y > 0) && (Switch_ScrollBar_Y > 0) && (Switch_Info_Y > 0)) {
				    		BTN_Switch_D_PAD.setY(Switch_D_PAD_Y);
			    			BTN_Switch_ScrollBar.setY(Switch_ScrollBar_Y);
			    			BTN_Switch_Info.setY(Switch_Info_Y);
	        			}
						
						RelativeLayout_FN_MainFrame.setVisibility(View.VISIBLE);
						RelativeLayout_IMM_Area.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(DM.widthPixels - RelativeLayout_Control_D_PAD.getWidth() - 20, GetDisplayHeight - 10);
                        Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                        Params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                        Params.setMargins(0, 0, 0, 0);
		    			RelativeLayout_Touch_Area.setLayoutParams(Params);
	    			
		    			DisplayKB_Height = GetDisplayHeight;
						// Shared with SendMessages, which places its toast 25 px above this
						// height.
						app.DisplayHeight = GetDisplayHeight;
					}
					
					DisplayKB = true;
		    		break;
	        }
        }
	};
	
	public void SendMessages(View v) {
		if(InputKeyboardTemp.length() == 0) {
			SetComboFN(BTN_FN_SendMessages);
		}
		else {
			String SendSTR = InputKeyboardTemp.getText().toString();
			
			if(ComboFN.equals("0000")) {
				ProcessCommand("@@STR@@" + SendSTR);
			}
			else {
				if(SendSTR.length() > 1) {
					ProcessCommand("@@STR@@" + SendSTR);
				}
				else if(SendSTR.length() == 1) {
					byte[] Temp = SendSTR.toUpperCase().getBytes();
					
					// ASCII 48 to 57 are the digits and 65 to 90 the upper-case letters; other
					// single characters are sent as text.
					if((Temp[0] >= 48 && Temp[0] <= 57) || (Temp[0] >= 65 && Temp[0] <= 90)) {
						ProcessCommand("@@FNKEY@@" + ComboFN + "|" + SendSTR.substring(0, 1));
						
						Toast toast = Toast.makeText(this, "You need to unlock the Access key if you would like to send out the word.", Toast.LENGTH_SHORT);
						if (toast != null) {
							if(app.DisplayHeight > 0)
								toast.setGravity(Gravity.TOP, 0, app.DisplayHeight - 25);
							else
								toast.setGravity(Gravity.TOP, 0, app.Toast_Position_Y);
							
							toast.show();
						}
					}
					else {
						ProcessCommand("@@STR@@" + SendSTR);
					}
				}
			}
			
			// Clearing the field fires afterTextChanged, which switches the Send button back to
			// its enter style.
			InputKeyboardTemp.setText("");
		}
	}
	
	/**
	 * The view's tag is the full command, forwarded unchanged.
	 */
	public void SendCommand(View v) {
		String command = v.getTag().toString();

		if((command != null) && (command != "")) {
			ProcessCommand(command);
		}
	}
	
	/**
	 * The tag picks the action; the keyboard and Info branches use IMM, which is set by the
	 * SHOW_INPUTKEYBOARD step.
	 */
	public void SetUIControl(View v) {
		String UIControl = v.getTag().toString();

		if((UIControl != null) && (UIControl != "")) {
			if(UIControl.equals("D_PAD")) {
				if(RelativeLayout_Control_D_PAD != null) {
					if(Switch_D_PAD) {
						RelativeLayout_Control_D_PAD.setVisibility(View.INVISIBLE);
						Switch_D_PAD = false;
					}
					else {
						RelativeLayout_Control_D_PAD.setVisibility(View.VISIBLE);
						Switch_D_PAD = true;
					}						
				}
			}
			else if(UIControl.equals("ScrollBar")) {
				if(RelativeLayout_ScrollBar_MainFrame != null) {
					if(Switch_Info) {
						RelativeLayout_ScrollBar_MainFrame.setVisibility(View.INVISIBLE);
						Switch_Info = false;
					}
					else {
						RelativeLayout_ScrollBar_MainFrame.setVisibility(View.VISIBLE);
						Switch_Info = true;
					}
				}
			}
			else if(UIControl.equals("Info")) {
				// Hides the soft keyboard first so it does not cover the manual dialog.
				IMM.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				ShowManual();
			}
			else if(UIControl.equals("KB_Switch_Open")) {
				InputKeyboardTemp.setVisibility(View.VISIBLE);
				InputKeyboardTemp.setFocusable(true);
				InputKeyboardTemp.requestFocus();
				IMM.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
			}
			else if(UIControl.equals("KB_Switch_Close")) {
				IMM.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}
		}
	}

	/**
	 * Modifier tags toggle their latch and only refocus the input field. Other tags lose their
	 * "FN_" prefix and are sent as a key with the current combo; Delete with only Ctrl and Alt
	 * latched ("0101") sends "/CTRLALTDELETE" instead.
	 */
	public void SetComboFN(View v) {
		String SetComboFN = v.getTag().toString();

		if((SetComboFN != null) && (SetComboFN != "")) {
			if(SetComboFN.equals("FN_Shift")) {
				if(FN_Shift == 1) {
					BTN_FN_Shift.setBackgroundResource(R.drawable.btn_fn);
					FN_Shift = 0;
				}
				else {
					BTN_FN_Shift.setBackgroundResource(R.drawable.btn_fn_mousedown);
					FN_Shift = 1;
				}
				
				InputKeyboardTemp.setFocusable(true);
				InputKeyboardTemp.requestFocus();
			}
			else if(SetComboFN.equals("FN_Ctrl")) {
				if(FN_Ctrl == 1) {
					BTN_FN_Ctrl.setBackgroundResource(R.drawable.btn_fn);
					FN_Ctrl = 0;
				}
				else {
					BTN_FN_Ctrl.setBackgroundResource(R.drawable.btn_fn_mousedown);
					FN_Ctrl = 1;
				}
				
				InputKeyboardTemp.setFocusable(true);
				InputKeyboardTemp.requestFocus();
			}
			else if(SetComboFN.equals("FN_Alt")) {
				if(FN_Alt == 1) {
					BTN_FN_Alt.setBackgroundResource(R.drawable.btn_fn);
					FN_Alt = 0;
				}
				else {
					BTN_FN_Alt.setBackgroundResource(R.drawable.btn_fn_mousedown);
					FN_Alt = 1;
				}
				
				InputKeyboardTemp.setFocusable(true);
				InputKeyboardTemp.requestFocus();
			}
			
			ComboFN = String.format("%d%d%d%d", FN_Shift, FN_Ctrl, FN_Window, FN_Alt);	
			// Example: tag "FN_F5" becomes "F5"; with Shift latched this sends "@@FNKEY@@1000|F5".
			String Compare_Tag = SetComboFN.replace("FN_", "");

			if(Compare_Tag.equals("Delete") && ComboFN.equals("0101"))	
				ProcessCommand("/CTRLALTDELETE");
			else if(Compare_Tag.equals("Shift") || Compare_Tag.equals("Ctrl") || Compare_Tag.equals("Alt")) {}
			else
				ProcessCommand("@@FNKEY@@" + ComboFN + "|" + Compare_Tag);
		}
	}
	
	/**
	 * Each command gets its own thread and a fresh ConnectionManager that is given this handler;
	 * failures are only logged, and commands sent close together can finish in any order.
	 */
	private void ProcessCommand(final String Command) {
		new Thread() {
    		public void run() {
    			try {
    				ConnectionManager conn = new ConnectionManager(context, KeyboardMouseActivity.this, handler);
    				conn.loadData(Command);
    			} catch (Exception e) {
    				Log.e("Desk Remote App", CLASSTAG, e);
	        	}
    		}
    	}.start();
    }
	
	/**
	 * Shows the dialog and then wires its close image; the listener is set again on every call,
	 * replacing the earlier one.
	 */
	public void ShowManual() {
    	ManualDialog.show();
    	
    	final ImageView ImageView_CloseManual = (ImageView) ManualDialog.findViewById(R.id.ImageButton_CloseManual);
    	ImageView_CloseManual.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ManualDialog.dismiss();
			}
    	});
    }
}
