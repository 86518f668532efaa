/*
 * Applies the service's state updates on the handler's looper. Receivers post message 0 for dock
 * state, 1 for AIO state, 2 for pad dock state and 3 for an audio jack intent to be spoken. The
 * first three compare the new value with the stored state under mLock and redraw the dock
 * notification only after the service has started. Message 3 speaks a headset message through the
 * service's speech engine, or parks the intent for TtsInitListener to resend while the engine is
 * not ready. Any other what value goes to the base Handler.
 */
package com.teltario.hardwarestub.dock;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.teltario.hardwarestub.R;
import com.teltario.servicescommon.Logger;

import java.util.Locale;

final class DockHandler extends Handler {

	private DockManagerService service;

	DockHandler(DockManagerService dockManagerService) {
		super();
		this.service = dockManagerService;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
	    case 0:
	    	int newState = msg.arg1;
	    	Logger.debug("DockManagerService","updateDockState, newState:" + newState);
	    	synchronized (service.mLock) {
	    		// Only a real change, or an AIO change left to this message, refreshes, so other
	    		// repeated dock broadcasts with the same state post nothing.
	    		if (newState != service.dockState || service.aioRefreshPending) {
	    			service.aioRefreshPending = false;
	    			service.dockState = newState;
	    			if (service.serviceStarted) {
	    				service.refreshNotification();
	    			}
	    		}
	    	}
	    	return;
	    case 1:
	      int newAioState = msg.arg1;
	      Logger.debug("DockManagerService", "updateAIODockState, newState:" + newAioState);
	      synchronized (service.mLock) {
	        // An AIO change only shows while the dock is in AIO mode. If a dock message is still
	        // queued, the refresh is left to it through aioRefreshPending. For example, a queued
	        // message 0 that repeats state 13 still refreshes, because the flag overrides its
	        // equality check.
	        if (newAioState != service.aioState) {
	        	service.aioState = newAioState;
	          if ((service.serviceStarted) && (service.dockState == DockManagerService.DOCK_STATE_AIO)) {
	              if (!service.mHandler.hasMessages(0)) {
	            	  service.refreshNotification();
	              } else {
	                  Logger.info("DockManagerService", "Dock state would be updated later, updateLocked will be called later");
	                  service.aioRefreshPending = true;
	              }
	          }
	        }
	      }
	      return;
	    case 2:
	    	int newPadDockState = msg.arg1;
	    	Logger.debug("DockManagerService","updatePadDockState, newState:" + newPadDockState);
	    	synchronized (service.mLock) {
	    		if (newPadDockState != service.padState) {
	    	    	service.padState = newPadDockState;
	    	        // Only a change back to the idle pad state, with no further pad message
	    	        // queued, redraws the notification. Other pad states are stored without a
	    	        // refresh.
	    	        if ((service.serviceStarted) && (service.padState == DockManagerService.PADDOCK_STATE_IDLE)) {
	    	            if (!service.mHandler.hasMessages(2)) {
	    	               service.refreshNotification();
	    	            } else {
	    	                Logger.info("DockManagerService", "PadDock state would be updated later, updateLocked will be called later");
	    	            }
	    	        }
	    	     }
	    	}
	    	return;
	    case 3:
	    	Intent intent = (Intent) msg.obj;
	    	if (intent != null) {
	    		String action = intent.getAction();
	    	    int state = intent.getIntExtra("state", 0);

	    	    Configuration configuration = service.getResources().getConfiguration();

	    	    int localeStatus = service.tts.isLanguageAvailable(configuration.locale);
	    	    Log.d("DockManagerService","speakAudiojackNotificationMessage : status " + localeStatus);
	    	    // Until onInit reports success, the intent is kept for TtsInitListener to resend.
	    	    // A later successful pass clears any leftover resend mark.
	    	    if (service.ttsReady && service.tts != null ) {
	    	        if (service.resendPending) {
	    	            Log.d("DockManagerService","speakAudiojackNotificationMessage : clear resend mark.");
	    	            service.resendPending = false;
	    	            service.pendingAudiojackIntent = null;
	    	        }
	    	        // Any of the three availability results uses the configured locale. Anything
	    	        // else falls back to US English.
	    	        if (localeStatus == TextToSpeech.LANG_AVAILABLE ||
	    	        		TextToSpeech.LANG_COUNTRY_AVAILABLE == localeStatus ||
	    	                TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE == localeStatus) {
	    	            service.tts.setLanguage(configuration.locale);
	    	        } else {
	    	            service.tts.setLanguage(Locale.US);
	    	        }
	    	        String message = null;
	    	        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
	    	        	// Other state values leave the message null, and intents with any action
	    	        	// other than headset plug are never spoken.
	    	        	if (state == 1)
	    	        		message = service.getString(R.string.headset_notification_text);
	    	        	if (state == 0)
	    	        		message = service.getString(R.string.voice_notification_message_disconnected);
	    	        	// A new message cuts off one still being spoken.
	    	        	service.tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
	    	        }
	    	    } else {
	    	        Log.d("DockManagerService","speakAudiojackNotificationMessage : mark to resend message.");
	    	        service.resendPending = true;
	    	        service.pendingAudiojackIntent = new Intent(intent);
	    	    }
	    	}
	    	return;
	  }
		super.handleMessage(msg);
	}
}
