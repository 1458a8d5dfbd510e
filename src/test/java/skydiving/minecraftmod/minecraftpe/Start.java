/*
 * The single test method runs under the Robolectric runner, and main wraps that run so the exit
 * status tells whether the app started and its screen could be read.
 */
package skydiving.minecraftmod.minecraftpe;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, as Android does (create, start, resume, visible)
 * and prints what the screen shows. The README's start command runs it; the tests leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Exits with 0 when the test passed and 1 otherwise, including a failure during setup.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void show() {
        Guts guts = Robolectric.buildActivity(Guts.class).setup().get();
        System.out.println("action bar: " + guts.getSupportActionBar().getTitle());
        System.out.println("text: " + ((TextView) guts.findViewById(R.id.textView)).getText());
        System.out.println("button: " + ((TextView) guts.findViewById(R.id.b1)).getText());
        Menu menu = ((Toolbar) guts.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // Prints every menu title in toolbar order.
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }
}
