package dev.estero.daywatch;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Main extends Activity {
    static final ExecutorService settings = Executors.newSingleThreadExecutor();
}
