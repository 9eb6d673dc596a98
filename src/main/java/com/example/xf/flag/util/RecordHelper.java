/*
 * Records microphone audio to a file in a given directory, one recording at a time, and reports
 * start, end and errors through an OnRecordListener. startRecord creates the directory if needed,
 * builds a new MediaRecorder and configures it in the order MediaRecorder requires: source,
 * format, encoder, output file, prepare, start. stopRecord stops and releases it and reports where
 * the file is; on failure the partial file is deleted.
 */
package com.example.xf.flag.util;

import android.media.MediaRecorder;

import java.io.File;

public class RecordHelper {

    private MediaRecorder recorder;
    private boolean isRunning;
    private OnRecordListener recordListener;

    private String outputDir;
    private String outputName;

    public RecordHelper(OnRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void startRecord(String outputDirTmp, String outputNameTmp) {
        // A second start while recording is ignored without a callback.
        if(isRunning)
        {
            return;
        }
        File file = new File(outputDirTmp);
        if (!file.exists()) {
            // If the directory cannot be created the call returns silently, with no error
            // callback.
            if (!file.mkdirs()) {
                return;
            }
        }
        recorder = null;
        try {
            if (recorder == null) {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // Stored for stopRecord, which uses them to report or delete the file.
                this.outputDir = outputDirTmp;
                this.outputName = outputNameTmp;
                recorder.setOutputFile(outputDirTmp + "/" + outputNameTmp);
                recorder.prepare();
                recorder.start();
            }
            isRunning = true;
            if (recordListener != null) {
                recordListener.onStartRecord();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (recordListener != null) {
                // The failed file is deleted only when a listener is set.
                FileUtils.deleteFile(outputDirTmp + "/" + outputNameTmp); // 删除文件
                recordListener.onErrorRecord("好像出了点儿问题");
            }
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void stopRecord() {
        if(isRunning) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // as when stopping right after start; the catch then removes the file.
                recorder.stop();
                recorder.release();
                recorder = null;
                isRunning = false;
                if (recordListener != null) {
                    // The file is at outputDir + "/" + outputName.
                    recordListener.onEndRecord(outputDir, outputName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (recorder != null) {
                    recorder.release();
                }
                FileUtils.deleteFile(outputDir + "/" + outputName);
                if (recordListener != null) {
                    recordListener.onErrorRecord("时间太短了哦");
                }
            } finally {
                // Also cleared on failure, where the catch has released the recorder.
                isRunning = false;
            }
        }
    }

    public interface OnRecordListener {
        void onStartRecord();
        void onErrorRecord(String errorMessage);
        void onEndRecord(String outputDir, String outputName);
    }
}
