/*
 * Runs the main activity under Robolectric with the sample config and checks the tab container and
 * the "Contact Us" form it hosts. setUp waits for the config to arrive and empties the queue of
 * started activities. Some tests use the loaded config as it is. Others deep-copy its JSON, change
 * settings, pass it back through onResponse and idle the main looper before reading views. The
 * form tests lay the RecyclerView out tall enough to bind every row, fill inputs by adapter
 * position and press submit. They then read the mail chooser intent and the "saved_forms"
 * preferences.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.Feature;
import com.sagacom.lazer1033.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.Host;
import standin.WallabyStandIn;

/** The home tab container of the sample config and its "Contact Us" form. */
@RunWith(RobolectricTestRunner.class)
public class FormTabsTest {
    /**
     * Tab index 0 to 4 maps to the five fixed button ids, so button() with any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] BUTTONS = {R.id.tabContainerButton1, R.id.tabContainerButton2, R.id.tabContainerButton3,
            R.id.tabContainerButton4, R.id.tabContainerButton5};
    /**
     * Rebuilt in setUp for every test, so no fragment or view state carries over between tests.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws InterruptedException {
        // These run before the activity is built, because the activity begins loading its config
        // during setup, as the polling below shows.
        Host.setUp();
        WallabyStandIn.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 400 times with a 25 ms sleep, about 10 seconds in all, and idles the
        // looper each turn so posted callbacks can deliver the config; the assert below fails if
        // it never comes.
        for (int i = 0; i < 400 && activity.get_appConfig() == null; i++) {
            idle();
            Thread.sleep(25);
        }
        // One more idle runs whatever the config's arrival posted, so tests find the fragments
        // already in place.
        idle();
        assertNotNull(activity.get_appConfig());
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the splash
    }

    /**
     * Fragment transactions and click handlers post their work, so every click or config change is
     * followed by this before views are checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first through each fragment and its child manager, in list order, and returns
     * the first instance of type, or null if the tree holds none; the recursion is what finds
     * fragments nested inside the tab container.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // A fragment is tested before its children, so an outer match wins over one nested
            // inside it.
            T found = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * requireView throws IllegalStateException if the tab container has no view yet.
     */
    private static View button(TabContainerFragment tabs, int index) {
        return tabs.requireView().findViewById(BUTTONS[index]);
    }

    private static String label(View button) {
        return ((TextView) button.findViewById(R.id.text_item_tab_button)).getText().toString();
    }

    /**
     * Whatever fragment currently fills the content slot, which tells which tab's child is
     * showing.
     */
    private static Fragment content(TabContainerFragment tabs) {
        return tabs.getChildFragmentManager().findFragmentById(R.id.tabContainerContent);
    }

    @Test
    public void tabsShowTheChildrenAndATapSwapsTheContent() {
        TabContainerFragment tabs = find(activity.getSupportFragmentManager(), TabContainerFragment.class);
        assertEquals("Listen Live", label(button(tabs, 0)));
        assertEquals("Contact Us", label(button(tabs, 1)));
        // The sample has two children, so buttons 2 to 4 have nothing to show and are GONE.
        for (int i = 2; i < 5; i++) assertEquals(View.GONE, button(tabs, i).getVisibility());
        // With no initialChildIndex set, the first child starts selected and shows the player
        // fragment.
        assertTrue(button(tabs, 0).isSelected());
        assertTrue(content(tabs) instanceof NowPlayingFragment);

        // The click posts the content swap, so the idle is needed before the new selection and
        // fragment can be seen.
        button(tabs, 1).performClick();
        idle();
        assertTrue(button(tabs, 1).isSelected());
        assertFalse(button(tabs, 0).isSelected());
        // The reference is kept so the second tap can prove the same instance stays in place.
        Fragment form = content(tabs);
        assertTrue(form instanceof FormToEmailFragment);

        button(tabs, 1).performClick(); // the selected tab is not rebuilt
        idle();
        assertSame(form, content(tabs));
    }

    @Test
    public void hiddenFirstChildShiftsTheButtonsTheInitialChildIsShownAndTheNavSitsAtTheTop() {
        // A deep copy lets the settings be edited without touching the JSON of the config the
        // activity already holds.
        JsonObject json = activity.get_appConfig()._json.deepCopy();
        // The test relies on the first feature in the sample being the tab container.
        JsonObject settings = json.getAsJsonArray("features").get(0).getAsJsonObject().getAsJsonObject("settings");
        settings.addProperty("firstChildHidden", true);
        settings.addProperty("initialChildIndex", 1);
        settings.addProperty("navAtTop", true);
        // Loading a new config rebuilds the screen, so the container is looked up afresh below
        // instead of reusing an older reference.
        activity.onResponse(new AppConfig(json.toString()));
        idle();
        TabContainerFragment tabs = find(activity.getSupportFragmentManager(), TabContainerFragment.class);
        // With the first child hidden, only "Contact Us" remains. It moves into button 0 and
        // button 1 goes GONE.
        assertEquals("Contact Us", label(button(tabs, 0)));
        assertTrue(button(tabs, 0).isSelected());
        assertEquals(View.GONE, button(tabs, 1).getVisibility());
        // initialChildIndex 1 counts the hidden child too: index 0 is "Listen Live" and 1 is
        // "Contact Us", which is why the form is shown.
        assertTrue(content(tabs) instanceof FormToEmailFragment);
        // With navAtTop, the nav background is pinned from the parent's top down to the top
        // guideline. The bottom guideline has a guideEnd of 0, so it sits at the parent's bottom
        // edge.
        ConstraintLayout.LayoutParams nav = (ConstraintLayout.LayoutParams) tabs.requireView().findViewById(R.id.tabContainerNavBackground).getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, nav.topToTop);
        assertEquals(R.id.tabContainerGuidelineTop, nav.bottomToTop);
        assertEquals(0, ((ConstraintLayout.LayoutParams) tabs.requireView().findViewById(R.id.tabContainerGuidelineBottom).getLayoutParams()).guideEnd);
    }

    /** Opens "Contact Us" and lays its list out tall enough to hold every row. */
    private RecyclerView openForm() {
        // Each call opens the form again through the feature, so the list belongs to the form
        // fragment that is current.
        RecyclerView list = formList();
        // Without an exact measure and layout, the list binds no rows and
        // findViewHolderForAdapterPosition returns null. A height of 4000 is large enough for all
        // nine rows at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertEquals(9, list.getChildCount()); // 8 items and the submit button
        return list;
    }

    /**
     * Selects the first FORM_TO_EMAIL feature in the same way as choosing it from the app, then
     * finds its fragment anywhere in the tree.
     */
    private RecyclerView formList() {
        activity.get_appConfig().getFeaturesOfType(Feature.FeatureType.FORM_TO_EMAIL).get(0).onSelected(activity, activity);
        idle();
        return find(activity.getSupportFragmentManager(), FormToEmailFragment.class).requireView().findViewById(R.id.list_form_to_email);
    }

    /**
     * Throws NullPointerException when the position has no bound holder, which is why openForm
     * lays out every row first.
     */
    private static EditText input(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Position 8 is the submit row only in the sample form with its 8 items; the recycling test
     * adds two items and clicks position 10 instead.
     */
    private static void submit(RecyclerView list) {
        list.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.button_form_to_email_item_classic).performClick();
        idle();
    }

    @Test
    public void aShortRequiredAnswerStopsTheSendWithAnAlert() {
        RecyclerView list = openForm();
        input(list, 2, R.id.input_form_to_email_short).setText("A"); // the name needs 2 characters
        input(list, 5, R.id.input_form_to_email_long).setText("Hello there");
        submit(list);
        FormToEmailFragment form = find(activity.getSupportFragmentManager(), FormToEmailFragment.class);
        // A failed check shows an AlertDialogFragment tagged "ALERT" in the form's own child
        // manager. It starts no chooser and saves no answers.
        assertTrue(form.getChildFragmentManager().findFragmentByTag("ALERT") instanceof AlertDialogFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSharedPreferences("saved_forms", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void aCompleteFormOpensAnEmailAndKeepsTheAnswers() {
        SharedPreferences saved = activity.getSharedPreferences("saved_forms", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is in place before the form binds its rows and
        // reads it.
        saved.edit().putString("email", "old@example.com").commit();
        RecyclerView list = openForm();
        EditText email = input(list, 3, R.id.input_form_to_email_short);
        assertEquals("old@example.com", email.getText().toString()); // the last answer comes back
        email.setText("");
        input(list, 2, R.id.input_form_to_email_short).setText("Al");
        input(list, 5, R.id.input_form_to_email_long).setText("Hello there");
        // Position 7 is the yes/no item; clicking No changes its answer from the default Yes.
        list.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.radio_form_to_email_item_no).performClick();
        submit(list);

        // The mail is sent as a chooser that wraps a SENDTO intent, with the recipients in
        // EXTRA_EMAIL. Each answer is written as "key: value" and plain text items are copied as
        // they are.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"studio@lazer1033.example", "requests@lazer1033.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Message for the studio", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // the heading is left out; the spacer is a blank line
        assertEquals("Tell us what you think of the show.\nname: Al\nemail: \n\nmessage: Hello there\n"
                + "May we read it on air?\non_air: No\n", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Only answered keys keep a value: "name" and "on_air" are stored, and the emptied "email"
        // is removed.
        assertEquals("Al", saved.getString("name", null));
        assertEquals("No", saved.getString("on_air", null));
        assertFalse(saved.contains("email")); // an empty answer drops the saved one
    }

    @Test
    public void untouchedYesNoAndOptionalInputAreMailedAsYesAndEmpty() {
        RecyclerView list = openForm();
        input(list, 2, R.id.input_form_to_email_short).setText("Al");
        input(list, 5, R.id.input_form_to_email_long).setText("Hello there");
        submit(list);
        // Nothing is clicked on the yes/no item, so it is sent as Yes. The optional email is never
        // filled and is sent empty.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tell us what you think of the show.\nname: Al\nemail: \n\nmessage: Hello there\n"
                + "May we read it on air?\non_air: Yes\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Rows that scroll out of view are bound to the next items of their kind, as the list recycles them. */
    @Test
    public void aRecycledRowLeavesTheAnswerOfTheItemItShowedBefore() {
        // Appends two copies of the yes/no item, keyed "again" and "third", to feature 4. The form
        // then has 10 items at positions 0 to 9 and its submit row at 10.
        JsonObject json = activity.get_appConfig()._json.deepCopy();
        for (JsonElement feature : json.getAsJsonArray("features")) {
            if (feature.getAsJsonObject().get("id").getAsInt() != 4) continue;
            JsonArray items = feature.getAsJsonObject().getAsJsonObject("settings").getAsJsonArray("items");
            for (String key : new String[]{"again", "third"}) {
                JsonObject yesNo = items.get(7).getAsJsonObject().deepCopy();
                yesNo.addProperty("key", key);
                items.add(yesNo);
            }
        }
        // The edited config must be loaded before formList opens the form, or the form would still
        // show the sample's 8 items.
        activity.onResponse(new AppConfig(json.toString()));
        idle();
        RecyclerView list = formList();
        RecyclerView.Adapter adapter = list.getAdapter();
        assertNull(list.findViewHolderForAdapterPosition(8)); // below the screen, not bound yet
        // A single holder created by hand and bound to several positions in turn copies what the
        // list does when it recycles a row. An answer typed while bound to one item must stay with
        // that item.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(2));
        adapter.bindViewHolder(row, 2);
        ((EditText) row.itemView.findViewById(R.id.input_form_to_email_short)).setText("Al");
        // Rebinding to position 3 must not carry "Al" into the email item; the mail below still
        // shows "email: " as empty.
        adapter.bindViewHolder(row, 3);
        row = adapter.createViewHolder(list, adapter.getItemViewType(5));
        adapter.bindViewHolder(row, 5);
        ((EditText) row.itemView.findViewById(R.id.input_form_to_email_long)).setText("Hello there");
        row = adapter.createViewHolder(list, adapter.getItemViewType(7));
        adapter.bindViewHolder(row, 7);
        row.itemView.findViewById(R.id.radio_form_to_email_item_no).performClick();
        // The holder where No was clicked for item 7 is reused for 8 and 9. The mail shows No kept
        // for on_air and Yes for both new keys.
        adapter.bindViewHolder(row, 8);
        adapter.bindViewHolder(row, 9); // the row shows Yes already
        // The submit row is created but never bound, and clicking it still sends the whole form.
        row = adapter.createViewHolder(list, adapter.getItemViewType(10));
        row.itemView.findViewById(R.id.button_form_to_email_item_classic).performClick();
        idle();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tell us what you think of the show.\nname: Al\nemail: \n\nmessage: Hello there\n"
                + "May we read it on air?\non_air: No\nagain: Yes\nthird: Yes\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
