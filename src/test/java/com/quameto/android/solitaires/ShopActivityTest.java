/*
 * Checks ShopActivity's product list and purchase handling for each game prefix. It uses a Store
 * subclass of IabHelper to set the inherited static paid flag and to read and clear the purchases
 * list. open builds the shop with the PREFIX extra and idles the main looper so the list is
 * filled. row renders a row through the adapter and reads its four text views, tap performs an
 * item click, and analytics collects the messages logged under the FirebaseAnalytics tag.
 * resetStore runs after each test so paid state and recorded purchases do not carry over into the
 * next.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    /**
     * The store's side of the billing stand-in: only this test subclass sets it to paid.
     */
    static class Store extends IabHelper {
        Store() {
            super(null, null);
        }

        static void setPaid() {
            paid = true;
        }

        static Purchase bought(int i) {
            // Returns the i-th recorded purchase; it throws if fewer purchases are recorded.
            return purchases.get(i);
        }

        static void reset() {
            // Clears both statics so the next test starts unpaid with no purchases.
            paid = false;
            purchases.clear();
        }
    }

    @After
    public void resetStore() {
        Store.reset();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ShopActivity open(String prefix) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("PREFIX", prefix);
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shop;
    }

    /**
     * The texts of the row as the list draws it: name, price or state, description, date.
     */
    static List<String> row(ShopActivity shop, int position) {
        ListView list = shop.getListView();
        // Asks the adapter for a fresh row with no recycled view, so the texts reflect the
        // adapter's current state.
        View view = list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.shop_text1, R.id.shop_text2, R.id.shop_text3, R.id.shop_text4})
            texts.add(((TextView) view.findViewById(id)).getText().toString());
        return texts;
    }

    static void tap(ShopActivity shop, int position) {
        ListView list = shop.getListView();
        // Clicks with a freshly built row view and uses the position as the id; the purchase work
        // it starts is posted, so the looper is idled.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> analytics() {
        List<String> messages = new ArrayList<>();
        // Returns the messages in logging order, from the test's start or the last
        // ShadowLog.clear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void newUserSeesTheGamesProductsWithPricesAndATapEndsUnpaid() {
        ShopActivity shop = open("freecell");
        assertEquals("Shop", ((TextView) shop.findViewById(R.id.title)).getText().toString());
        // the klondike row is another game's
        assertEquals(3, shop.getListView().getAdapter().getCount());
        // An unbought row reads name, price and description, with an empty date.
        assertEquals(List.of("Remove ads forever", "$2.99", "No ads on any screen, for good", ""), row(shop, 0));
        assertEquals(List.of("Remove ads for a year", "$0.99", "No ads for a year, renewed each year", ""), row(shop, 1));
        assertEquals(List.of("Solutions for every deal", "$1.99", "Shows how to solve each deal", ""), row(shop, 2));

        // While unpaid, a tap logs only the screen event, and the row stays unchanged and enabled,
        // with no solExists key written.
        tap(shop, 0);
        assertEquals(List.of("Screen: ShopActivity"), analytics());
        assertEquals(List.of("Remove ads forever", "$2.99", "No ads on any screen, for good", ""), row(shop, 0));
        assertTrue(shop.getListView().getAdapter().isEnabled(0));
        assertFalse(prefs().contains("freecellsolExists"));

        // pyramid's shop leaves out removing ads forever
        ListAdapter pyramid = open("pyramid").getListView().getAdapter();
        assertEquals(1, pyramid.getCount());
        // The pyramid adapter's single item is the name string of the yearly row.
        assertEquals("Remove ads for a year", pyramid.getItem(0));
    }

    @Test
    public void paidSubscriptionShowsAsPurchasedDisablesRemoveAdsRowsAndSetsSolExists() {
        Store.setPaid();
        ShopActivity shop = open("freecell");
        // With paid set, tapping the yearly row completes a purchase, and PurchaseCompleted is
        // logged with its item variant.
        tap(shop, 1);

        assertEquals(List.of("Screen: ShopActivity",
                "Event: ShopActivity, item_category=Sales, item_name=PurchaseCompleted, item_variant=remove.ads.yearly"), analytics());
        // The date column must equal today's date in the default locale's medium format, so this
        // check follows the locale and the clock.
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        List<String> texts = row(shop, 1);
        assertEquals("Purchased", texts.get(1));
        assertTrue(texts.get(2).startsWith("Renews on "));
        assertEquals(today, texts.get(3));
        ListAdapter rows = shop.getListView().getAdapter();
        // A yearly purchase disables both remove-ads rows, leaves the solutions row enabled and
        // stores 1 under freecellsolExists.
        assertFalse(rows.isEnabled(0));
        assertFalse(rows.isEnabled(1));
        assertTrue(rows.isEnabled(2));
        assertEquals(1, prefs().getInt("freecellsolExists", -1));

        // a new visit finds the purchase in the inventory
        prefs().edit().clear().commit();
        shop = open("freecell");
        assertEquals("Purchased", row(shop, 1).get(1));
        assertFalse(shop.getListView().getAdapter().isEnabled(0));
        assertEquals(1, prefs().getInt("freecellsolExists", -1));
    }

    @Test
    public void purchaseMadeInAnotherGamesShopIsRefused() {
        Store.setPaid();
        // Buying in the klondike shop records the purchase and stores klondikesolExists; the log
        // is cleared so the freecell checks see only their own messages.
        tap(open("klondike"), 0);
        assertEquals(1, prefs().getInt("klondikesolExists", -1));
        ShadowLog.clear();

        // the inventory holds it, but its payload is klondike's
        ShopActivity shop = open("freecell");
        assertEquals(List.of("Remove ads forever", "$2.99", "No ads on any screen, for good", ""), row(shop, 0));
        assertTrue(shop.getListView().getAdapter().isEnabled(0));
        assertFalse(prefs().contains("freecellsolExists"));

        // nor is it taken when a purchase flow hands it over
        shop.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), Store.bought(0));
        // Even with a success result, a klondike purchase logs PurchaseFailed for freecell's
        // forever item and leaves both remove-ads rows enabled.
        assertEquals(List.of("Screen: ShopActivity",
                "Event: ShopActivity, item_category=Sales, item_name=PurchaseFailed, item_variant=remove.ads.forever"), analytics());
        assertTrue(shop.getListView().getAdapter().isEnabled(0));
        assertTrue(shop.getListView().getAdapter().isEnabled(1));
    }
}
