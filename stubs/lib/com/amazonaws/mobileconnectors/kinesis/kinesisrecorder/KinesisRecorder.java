// Stands in for the AWS Kinesis recorder
// (com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder), with no network:
// saveRecord appends the record as one line to "<stream>.pending" in the recorder's directory;
// submitAllRecords moves every pending line to "<stream>.submitted" there, which a run can read.
// The region and the credentials provider are kept, not used. Records are expected on one line
// (the app records one-line JSON).
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class KinesisRecorder {
    private static final String PENDING = ".pending";
    private static final String SUBMITTED = ".submitted";
    // Recorders are made per event and share a directory, so file work is done under one lock.
    private static final Object LOCK = new Object();

    private final File directory;
    private final Regions region;
    private final AWSCredentialsProvider credentialsProvider;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        this.directory = directory;
        this.region = region;
        this.credentialsProvider = credentialsProvider;
    }

    public void saveRecord(String data, String streamName) {
        synchronized (LOCK) {
            append(new File(directory, streamName + PENDING), data + "\n");
        }
    }

    public void submitAllRecords() {
        synchronized (LOCK) {
            File[] files = directory.listFiles();
            if (files == null) {
                return;
            }
            for (File pending : files) {
                String name = pending.getName();
                if (!name.endsWith(PENDING)) {
                    continue;
                }
                String stream = name.substring(0, name.length() - PENDING.length());
                try {
                    String lines = new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8);
                    append(new File(directory, stream + SUBMITTED), lines);
                    Files.delete(pending.toPath());
                } catch (IOException e) {
                    throw new RuntimeException("Cannot submit records of " + stream, e);
                }
            }
        }
    }

    private static void append(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write " + file, e);
        }
    }
}
