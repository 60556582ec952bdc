/*
 * Saves each uncaught exception's stack trace as a file and later gathers those files for mailing.
 * Init must run before any other method, since it sets the files dir they all read. It also
 * installs the shared instance as the default handler and keeps the earlier handler.
 * uncaughtException writes each crash to a file, then passes it on to that earlier handler.
 */
package com.quameto.android.freecell;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Keeps each uncaught crash as a *.stacktrace file in the files dir, and offers them by mail.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    private static ErrorReporter instance;
    private Thread.UncaughtExceptionHandler previousHandler;
    private File filesDir;

    public static ErrorReporter getInstance() {
        if (instance == null)
            instance = new ErrorReporter();
        return instance;
    }

    public void Init(Context context) {
        filesDir = context.getFilesDir();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The check stops a second Init from storing this object as its own previous handler,
        // which would make uncaughtException call itself.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // The current time in milliseconds names each crash's file. A write failure is dropped so
        // the earlier handler still gets the crash.
        try (PrintStream out = new PrintStream(new FileOutputStream(new File(filesDir, System.currentTimeMillis() + ".stacktrace")))) {
            e.printStackTrace(out);
        } catch (IOException ignored) {
        }
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, e);
    }

    File[] errorFiles() {
        File[] files = filesDir.listFiles((dir, name) -> name.endsWith(".stacktrace"));
        // listFiles answers null when the dir cannot be listed; an empty array lets callers count
        // and loop without a check.
        return files != null ? files : new File[0];
    }

    public boolean bIsThereAnyErrorFile() {
        return errorFiles().length > 0;
    }

    /**
     * With send, mails the text of every crash file; removes them either way.
     */
    public void CheckErrorAndSendMail(Context context, boolean send) {
        StringBuilder text = new StringBuilder();
        for (File file : errorFiles()) {
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] bytes = new byte[(int) file.length()];
                int read = in.read(bytes);
                // For an empty file read returns -1, and the max turns that into empty text
                // instead of an exception.
                text.append(new String(bytes, 0, Math.max(read, 0))).append('\n');
            } catch (IOException ignored) {
            }
            file.delete();
        }
        if (send) {
            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.setType("message/rfc822");
            mail.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " crash report");
            mail.putExtra(Intent.EXTRA_TEXT, text.toString());
            // NEW_TASK lets a context that is not an activity start the chooser.
            context.startActivity(Intent.createChooser(mail, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
