/*
 * Marks the service's speech engine ready once it starts successfully. It then resends any audio
 * jack intent that arrived too early as a fresh message 3 to the handler and clears the pending
 * mark. A failed start leaves ttsReady false, so later intents keep being parked.
 */
package com.teltario.hardwarestub.dock;

import android.content.Intent;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import com.teltario.servicescommon.Logger;

final class TtsInitListener implements TextToSpeech.OnInitListener {
		
	private DockManagerService service;

	TtsInitListener(DockManagerService dockManagerService) {
		this.service = dockManagerService;
	}

	public final void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
        	Logger.debug("DockManagerService","TextToSpeech engine onInit.");
        	service.ttsReady = true;
            if (service.resendPending) {
                if (service.pendingAudiojackIntent != null) {
                	Message msg = service.mHandler.obtainMessage(3);
                    msg.obj = new Intent(service.pendingAudiojackIntent);
                    service.mHandler.sendMessage(msg);
                    Logger.debug("DockManagerService","Resend audiojack voice message.");
                    service.resendPending = false;
                    service.pendingAudiojackIntent = null;
                }
            }
        }
    }
}
