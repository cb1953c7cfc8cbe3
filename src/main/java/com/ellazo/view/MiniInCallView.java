/*
 * Shows a small floating window over other apps during a call, which the user can drag, and
 * removes it again. show() checks overlay permission, builds the view through createView() and
 * adds it to the WindowManager at the top-right corner. createView() subscribes an Observer to the
 * call list, picks the call to show, and wires tap and back-key handlers that close the window and
 * reopen the in-call screen. updateView() shows either a video layout bound to the SIP engine's
 * renderers or an audio layout with the caller's name and elapsed time. All state is static, so
 * there is only one window at a time, and hide() undoes what show() and updateView() set up.
 */
package com.ellazo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellazo.PortApplication;
import com.ellazo.manager.AccountRegistrar;
import com.ellazo.manager.AppPermissions;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.Call;
import com.ellazo.manager.PortSipClient;
import com.ellazo.manager.SessionManager;
import com.ellazo.ui.PortIncallActivity;
import com.ellazo.util.ChangeEvent;
import com.portsip.PortSIPVideoRenderer;
import com.sms.telecomniue.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

@SuppressLint("WrongConstant")
public class MiniInCallView {
    private static View miniView;
    private static Context context;
    private static PortApplication app;
    /**
     * Set at the start of show() and cleared at the end of hide(). It keeps show() from building a
     * second window and hide() from tearing down twice.
     */
    public static Boolean isShowing = false;
    private static SessionManager callManager = null;
    private static AccountRegistrar stateManager = null;
    /**
     * The call the window describes. createView() chooses it, the observer may replace it, and the
     * tap and back-key handlers read it to pass its UUID on.
     */
    private static Call currentItem = null;
    private static WindowManager windowManager = null;
    private static int screenWidth = 0;
    private static PortSIPVideoRenderer remoteRender = null;
    private static PortSIPVideoRenderer localRender = null;
    private static Observer observer;
    private static Object lock = new Object();
   /**
    * Static and package-visible so the drag listener can change x and y and apply them again
    * through updateViewLayout.
    */
   static WindowManager.LayoutParams layoutParams = null;
   
   /**
    * Created in createView() on the thread that calls show(). Observer callbacks post their UI
    * work through it instead of touching views directly.
    */
   private static Handler handler = null;
   
    /**
     * If the window is not showing, this only clears the observer. Otherwise it unsubscribes
     * first, so no later change event can post work against a view being torn down. It then
     * detaches the conference renderer, releases both renderers and removes the window.
     */
    public static void hide(){
        if (isShowing){
            CallManager.getInstance().getCalls().deleteObserver(observer);
            PortSipClient engine = PortSipClient.getInstance();
            CallManager.getInstance().attachRenderer(null);
            if(remoteRender != null)
            {
            	remoteRender.release();
            	remoteRender = null;
            }
            
            // Local preview is switched off before its window is unset and the renderer released,
            // so the engine stops drawing to it before it goes away.
            engine.displayLocalVideo(false);
            if(localRender != null)
            {
            	engine.setLocalVideoWindow(null);
                localRender.release();
                localRender = null;
            }
            
            
            if (miniView != null && windowManager != null) {
                windowManager.removeView(miniView);
                miniView = null;
            }
            isShowing = false;
        }
        observer = null;
        
    }

    /**
     * Returns without doing anything if overlay permission is missing or the window is already up.
     * The Activity is kept as the static context that the handlers later use to start the in-call
     * screen.
     */
    public static void show(Activity ctx){
        if(!AppPermissions.hasOverlayPermission(ctx,Settings.ACTION_MANAGE_OVERLAY_PERMISSION)){
            return;
        }
        if (isShowing){
            return;
        }
        isShowing = true;
        context = ctx;
        app = (PortApplication) context.getApplicationContext();
        
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display =  windowManager.getDefaultDisplay();
        // Only the width is kept, because the drag listener needs it to turn a finger's x position
        // into an offset from the right edge.
        screenWidth = display.getWidth();
        //布局参数
        createView(ctx);
        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android8.0新特性
            layoutParams.type =WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type =WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;// 效果为背景透明
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;// 悬浮窗不能获得“输入焦点”，用户的其他输入都不能输入到悬浮窗口上来；
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;// 靠右边对齐，也可以靠上，左下等
        layoutParams.x= 0;// 新位置X坐标
        layoutParams.y= 0;/// 新位置Y坐标
        // These sizes are in pixels, so the window's physical size depends on screen density.
        layoutParams.width = 240;// 宽
        layoutParams.height = 320;// 高
        //mview移动控制
        miniView.setOnTouchListener(new View.OnTouchListener() {
            // moveX and moveY add up the distance moved, plus one for each move event. If either
            // passes 50 at release, the touch counts as a drag and is consumed, so no click fires.
            // A shorter touch returns false, and the view's own touch handling then delivers the
            // click.
            int lastX;
            int lastY;
            int moveX;
            int moveY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int)event.getRawX();
                        lastY = (int)event.getRawY();
                        moveX = 0;
                        moveY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // With gravity TOP|RIGHT, x is measured leftward from the right edge.
                        // Example: screenWidth 1080, finger at raw x 900 and a view 240 wide give
                        // x = 1080 - 900 - 120 = 60, which puts the window's centre under the
                        // finger. y centres it vertically the same way.
                        MiniInCallView.layoutParams.x = screenWidth - (int)event.getRawX() - miniView.getWidth()/2;
                        MiniInCallView.layoutParams.y = (int) event.getRawY() - miniView.getHeight()/2;
                        windowManager.updateViewLayout(miniView, MiniInCallView.layoutParams);//更新窗口界面;
                        // Each move event adds at least 1 even without motion, so a touch with
                        // many tiny moves can still pass 50 and be treated as a drag.
                        moveX += Math.abs(event.getRawX() - lastX) + 1;
                        moveY += Math.abs(event.getRawY() - lastY) + 1;
                        lastX = (int)event.getRawX();
                        lastY = (int)event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        lastX = 0;
                        lastY = 0;
                        if(moveX > 50 || moveY > 50) {
                            return true;
                        }
                        moveX = 0;
                        moveY = 0;
                        break;
                }
                return false;
            }
        });
        windowManager.addView(miniView, layoutParams);
    
        miniView.requestLayout();
    }

    /**
     * Requires show() to have set app already, because callManager comes from it. The steps run in
     * this order: inflate, grab both renderers, clear any local preview, subscribe to call
     * changes, pick the call, draw it, then wire the tap and back-key handlers.
     */
    @SuppressWarnings({"deprecation"})
    private static View createView(Activity ctx) {
    	handler = new Handler();
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        miniView = layoutInflater.inflate(R.layout.view_incall_minimun, null);
        
        localRender =  (PortSIPVideoRenderer) miniView.findViewById(R.id.mini_local_render);
        remoteRender =  (PortSIPVideoRenderer) miniView.findViewById(R.id.mini_remote_render);
        remoteRender.setScalingType(PortSIPVideoRenderer.ScalingType.SCALE_ASPECT_FIT);
    
        PortSipClient engine = PortSipClient.getInstance();
        // Local preview is turned off and unbound here. updateView() binds it to the mini renderer
        // again only when the call is sending video or is a video conference.
        engine.displayLocalVideo(false);
        engine.setLocalVideoWindow(null);
        
       
        
        callManager =  app.getCallManager();
        stateManager = callManager.getMediaEngine();
        
    
        // Runs for each ChangeEvent from the call list. Once no calls remain, hiding is posted
        // whatever the action. ADD and REMOVE may change currentItem. UPDATE, and removal of the
        // shown call, only post a redraw of the current call.
        observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data instanceof ChangeEvent) {
                    ChangeEvent event = (ChangeEvent) data;
                    final Object obj = event.getData();
                    CallManager callManager = CallManager.getInstance();
                    final  int count = callManager.getCallCount();
                    if(count < 1)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            	MiniInCallView.hide();
                            }
                        });
                         return;
                    }
                    Call item = null;
                    switch (event.getAction()) {
                        case ACTIONT_ADD:
                            Call added = (Call) obj;
                            // A new call replaces the shown one only if it differs from it, or
                            // none is shown. The view is not redrawn here.
                            if (added == null || (currentItem != null && added.getCallId() == currentItem.getCallId())) {
                                return;
                            }
                            item = added;
                            break;
                        case ACTIONT_REMOVE:
                            Call rcall = (Call) obj;
                            // When the shown call, or a null or unknown one, is removed, the shown
                            // call is kept and redrawn. Removing any other call switches to the
                            // ringing incoming call, which may be null, without redrawing.
                            if (currentItem == null || rcall == null || (rcall.getCallId() == currentItem.getCallId())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    	MiniInCallView.updateView(currentItem);
                                    }
                                });
                                return;
                            }
                            item = callManager.findIncomingCall();
                            break;
                        case ACTIONT_UPDATE:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                	MiniInCallView.updateView(currentItem);
                                }
                            });
                            return;
                        default:
                            return;
                    }
                    currentItem = item;
                }
            }
        };
   
        CallManager.getInstance().getCalls().addObserver(observer);
    
        
        // A held call takes priority, then a ringing incoming call, else the active call (the one
        // whose in-call screen was left).
        currentItem = CallManager.getInstance().findHeldCall();
	
        if(currentItem == null) {
            currentItem = CallManager.getInstance().findIncomingCall();
        }
        if(currentItem == null) {
            currentItem = CallManager.getInstance().getActiveCall();
        }
        
        // Drawn once here. Later changes reach the view only through the observer's posted
        // redraws.
        MiniInCallView.updateView(currentItem);
  
        // A tap closes the window and reopens the in-call screen, passing the shown call's UUID
        // under the extra "ID", or null if no call was chosen. hide() leaves currentItem set, so
        // it is still readable here.
        miniView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	MiniInCallView.hide();
    	        Intent serviceIntent = new Intent( context,PortIncallActivity.class);
    	        context.startActivity(serviceIntent.putExtra("ID", currentItem == null ? null : currentItem.getUuid()));
            }
        });
       
        // The back key does the same as a tap and consumes the event. Any other key returns false
        // and is left to default handling.
        View.OnKeyListener clikEven = new View.OnKeyListener() {
            public boolean onKey(View view, int code, KeyEvent event) {
                if (code == KeyEvent.KEYCODE_BACK) {
                	
                	MiniInCallView.hide();  	
	                Intent serviceIntent = new Intent( context,PortIncallActivity.class);
	                context.startActivity(serviceIntent.putExtra("ID", currentItem == null ? null : currentItem.getUuid()));
	                return true;
                }
                return false;
            }
        };
        miniView.setOnKeyListener(clikEven); 

        return miniView;
    }
  
    /**
     * Returns early if the window is gone or no call is given. Because && binds tighter than ||,
     * the video layout is used when either a non-conference call is connected, is a video call and
     * has video active, or a conference is running that is not audio-only. Every other case shows
     * the audio layout.
     */
    private static void updateView(Call item) {
    	
        if (miniView == null){
            return;
        }
        
        if (item == null) {
            return;
        }
        
        RelativeLayout audioLayout = (RelativeLayout)miniView.findViewById(R.id.llAudio);
        FrameLayout videoLayout = (FrameLayout)miniView.findViewById(R.id.flVideo);
        
        if(!stateManager.isConference() && item.isConnected() && item.isVideoCall() && item.isVideoActive() || stateManager.isConference() && !stateManager.isConferenceAudioOnly()) {
        	audioLayout.setVisibility(View.INVISIBLE);
        	videoLayout.setVisibility(View.VISIBLE);

            // The local preview surface is put on top so it draws over the remote video in the
            // same frame.
            localRender.setZOrderOnTop(true);
            // Local preview is bound only if the call is also sending video, or for a video
            // conference.
            if(!stateManager.isConference() && item.isVideoCall() && item.isSendingVideo() && item.isVideoActive() || stateManager.isConference() && !stateManager.isConferenceAudioOnly()) {
                PortSipClient engine = PortSipClient.getInstance();
                engine.setLocalVideoWindow(localRender);
                engine.displayLocalVideo(true);
            }
            
            // A video conference attaches one renderer through CallManager. A single call binds
            // the remote renderer to that call's id.
            if(stateManager.isConference() && !stateManager.isConferenceAudioOnly() ) { //conf
                CallManager.getInstance().attachRenderer(remoteRender);
            }
            else  if(!stateManager.isConference() && item.isVideoCall() && item.isVideoActive()) {
                CallManager.getInstance().setVideoRenderer(item.getCallId(), remoteRender);
            }
        }
        else{
        	videoLayout.setVisibility(View.INVISIBLE);
        	audioLayout.setVisibility(View.VISIBLE);
        	((TextView)audioLayout.findViewById(R.id.mini_view_dialing_name)).setText(item.getDisplayName());
        	TextViewClock timer = (TextViewClock)audioLayout.findViewById(R.id.mini_view_dialing_connecttime);
            // Elapsed time counts from connection once the call is connected, otherwise from when
            // it started. It is stored as millis in a GMT calendar so the hour, minute and second
            // fields read as the duration. Example: 125000 ms elapsed reads as 00:02:05.
            long base = currentItem.isConnected() ? currentItem.getConnectTime() : currentItem.getStartTime();
            long elapsed = (new Date()).getTime() - base;
            Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
            currentTime.setTimeInMillis(elapsed);
            timer.setCurrentTime(currentTime);
        }
    }
}
