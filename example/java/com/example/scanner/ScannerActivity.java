/*
 * Builds a screen that stacks a text list above a detector view, wires every SDK callback and
 * error to one show method, and starts detection. onCreate initializes and then starts the
 * detector, and onDestroy undoes these steps in reverse order. A separate ImageReader is built
 * only to report whether building it succeeds.
 */
package com.example.scanner;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISResultListener;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.image.ImageReader;
import com.talbemex.dms.resolver.ResolvedContent;

import java.util.List;

/**
 * A scanner screen as an app writes it with the SDK: a DMSDetectorView that reads and resolves
 * payloads, and an ImageReader for still images. The SDK's answers are listed under the view.
 */
public class ScannerActivity extends Activity {

    private DMSDetectorView detector;
    private TextView answers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        answers = new TextView(this);
        detector = new DMSDetectorView(this, null);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(answers);
        // A height of 0 with weight 1 gives the detector all the vertical space the answers text
        // leaves free, because LinearLayout hands out spare space by weight.
        layout.addView(detector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        // The last argument is the error callback, written as a lambda taking an error and a
        // message, so results, resolved content and errors all land in the same list.
        boolean initialized = detector.initialize(DMSDetectorView.All_Symbologies, null, new DISResultListener() {
            @Override
            public List<Payload> onImageResult(ReaderResult result) {
                show("image payloads: " + result.getPayloads().size());
                return result.getPayloads();
            }

            @Override
            public List<Payload> onAudioResult(ReaderResult result) {
                show("audio payloads: " + result.getPayloads().size());
                return result.getPayloads();
            }

            @Override
            public void onResolved(ResolvedContent content) {
                show("resolved: " + content.getContentItems().get(0).getTitle());
            }
        }, (error, message) -> show(error + ": " + message));
        show("detector initialized: " + initialized);
        detector.start();

        try {
            // The built reader is not kept; only success or the ReaderException message is listed.
            ImageReader.Builder()
                    .setSymbologies(BaseReader.All_Image_Readers)
                    .setDetectionStrategy(BaseReader.ImageDetectionType.Default, true)
                    .build();
            show("image reader ready");
        } catch (ReaderException e) {
            show("image reader: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // The detector is stopped before it is uninitialized, the reverse of onCreate, and both
        // happen before super.onDestroy.
        detector.stop();
        detector.uninitialize();
        super.onDestroy();
    }

    /**
     * Each answer goes both to the on-screen list and to logcat under the tag Scanner.
     */
    private void show(String answer) {
        answers.append(answer + "\n");
        Log.i("Scanner", answer);
    }

    /**
     * Package-private so ScannerExample can read the list after the activity has been set up.
     */
    CharSequence getAnswers() {
        return answers.getText();
    }
}
