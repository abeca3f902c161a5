/*
 * Wraps one video capturer and the capture formats it offers. startCapture picks the format whose
 * width is the median of the distinct widths and starts the capturer with it, while stopCapture
 * stops it. The running flag lets repeated start or stop calls do nothing until the state changes.
 */
package com.evvenex.asnconnector.manager.objectwrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.VideoCapturer;

/**
 * Container class for a video capturer and its available capture formats.
 *
 */

public class AVVideoCapturerContainer {

    @Nonnull
    private VideoCapturer capturer;

    @Nonnull
    private final List<CameraEnumerationAndroid.CaptureFormat> formats;

    private boolean running;

    public AVVideoCapturerContainer(@Nonnull VideoCapturer capturer, @Nonnull List<CameraEnumerationAndroid.CaptureFormat> formats){
        this.capturer = capturer;
        this.formats = formats;
    }


    public void startCapture(){
        if(!running) {
            running = true;
            HashMap<Integer, CameraEnumerationAndroid.CaptureFormat> formatList = new HashMap<>();
            for (CameraEnumerationAndroid.CaptureFormat format : formats) {
                // Formats sharing a width collapse to the last one listed for that width.
                formatList.put(format.width, format);
            }
            ArrayList<Integer> widthMonitoring = new ArrayList<Integer>(formatList.keySet());
            Collections.sort(widthMonitoring);
            int medianWidth = 0;


            // Both branches take index size/2, so with widths 320, 640, 1280, 1920 the choice is
            // 1280. An empty format list makes get throw here.
            if (widthMonitoring.size() % 2 == 0) {
                medianWidth = widthMonitoring.get(widthMonitoring.size()/2);
            } else {
                medianWidth =  widthMonitoring.get(widthMonitoring.size() / 2);
            }

            CameraEnumerationAndroid.CaptureFormat format = Objects.requireNonNull(formatList.get(medianWidth));

            // The maximum frame rate is held in thousandths of a frame per second, so 30000
            // becomes 30.
            capturer.startCapture(format.width, format.height, format.framerate.max / 1000);
        }

    }

    public void stopCapture(){

        if(running) {
            try {
                capturer.stopCapture();
                // Running is cleared only when the capturer stops without being interrupted.
                running = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void dispose(){
        capturer.dispose();
    }

    @Nonnull
    public VideoCapturer getCapturer() {
        return this.capturer;
    }
}
