package pt.zennenia.remote;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The launcher activity: it runs the update check whenever it comes to the front. */
public final class MainActivity extends Activity {
    ExecutorService worker;
    private AppUpdate update;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        worker = Executors.newSingleThreadExecutor();
        // Created here, not in a field, because AppUpdate needs the attached context.
        update = new AppUpdate(this, worker);
    }

    @Override
    protected void onResume() { super.onResume(); update.check(false); }

    @Override
    protected void onPause() { update.pause(); super.onPause(); }

    @Override
    protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Verificar atualizações").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { update.check(true); return true; }
}
