/*
 * Shows a settings list and swaps one shared container to a separate screen for each row the user
 * picks. onCreate sets up the toolbar, creates one instance of each screen fragment and adds the
 * list on a first start. handleRow takes a TopListFragment.SettingRow, replaces the container with
 * the matching fragment, pushes it on the back stack and then sets the toolbar title through
 * setToolbarTitle. View lookups go through findCachedView, which remembers each view after its
 * first findViewById. The Login and Logout rows leave the container alone and open LoginActivity
 * or a confirmation dialog instead.
 */
package com.dratefen.stressscan.application.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.application.BaseActivity;
import com.dratefen.stressscan.application.login.LoginActivity;

import java.util.HashMap;

import lib.app.common.ViewIds;
import lib.app.common.util.analytics.Analytics;
import lib.app.common.util.analytics.AnalyticsCategory;

/**
 * handleRow relies on the fragment fields that onCreate assigns, so it must not run before
 * onCreate.
 */
public final class SettingActivity extends BaseActivity {

   /**
    * Shared by the Faq and AboutApp rows, so its arguments are overwritten each time before it is
    * shown.
    */
   private WebViewFragment webViewFragment;
   private InquiryFragment inquiryFragment;
   /**
    * Raw map from boxed view id to View, created lazily on the first findCachedView call.
    */
   private HashMap viewCache;
   private TopListFragment topListFragment;
   private ProfileFragment profileFragment;
   private NotificationFragment notificationFragment;
   private TagEditFragment tagEditFragment;
   /**
    * Shared by the Term and PrivacyPolicy rows, which differ only in the asset file name passed as
    * arguments.
    */
   private FileReaderFragment fileReaderFragment;

   /**
    * Every row that shows a fragment ends with break so the title is set below. Login, Logout and
    * any other value return early and leave the title unchanged.
    */
   public final void handleRow(TopListFragment.SettingRow row) {
      String title;
      switch(row) {
      case Profile: {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         // The same transition is used by every row.
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         transaction.replace(R.id.ly_fragment_container, this.profileFragment);
         // With a null name, each pick can be undone by the back button or popBackStack, which
         // returns to the screen shown before.
         transaction.addToBackStack(null);
         transaction.commit();
         title = this.getString(R.string.setting_profile);
         break;
      }
      case NotificationSetting: {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         transaction.replace(R.id.ly_fragment_container, this.notificationFragment);
         transaction.addToBackStack(null);
         transaction.commit();
         title = this.getString(R.string.setting_notification);
         break;
      }
      case TagEdit: {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         transaction.replace(R.id.ly_fragment_container, this.tagEditFragment);
         transaction.addToBackStack(null);
         transaction.commit();
         title = this.getString(R.string.setting_edittag);
         break;
      }
      case Faq: {
         // The Faq row is the only one that logs an analytics event. It passes an empty label and
         // a null value.
         Analytics.logEvent(AnalyticsCategory.Setting, "show_faq", "", null);
         WebViewFragment.Companion companion = WebViewFragment.COMPANION;
         String url = this.getString(R.string.faq_url);
         Bundle arguments = companion.createArguments(url);
         // The arguments are set before the transaction, so the fragment reads the FAQ URL and not
         // a URL left from an earlier AboutApp pick.
         this.webViewFragment.setArguments(arguments);
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         transaction.replace(R.id.ly_fragment_container, this.webViewFragment);
         transaction.addToBackStack(null);
         transaction.commit();
         title = this.getString(R.string.setting_appfaq);
         break;
      }
      case Term: {
         FileReaderFragment.Companion companion = FileReaderFragment.COMPANION;
         String fileName = this.getString(R.string.term_asset_file_name);
         Bundle arguments = companion.createArguments(fileName);
         // Same pattern as the Faq row: the shared fragment gets the terms file name before it is
         // placed in the container.
         this.fileReaderFragment.setArguments(arguments);
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         transaction.replace(R.id.ly_fragment_container, this.fileReaderFragment);
         transaction.addToBackStack(null);
         transaction.commit();
         title = this.getString(R.string.setting_usepolicy);
         break;
      }
      case PrivacyPolicy: {
         FileReaderFragment.Companion companion = FileReaderFragment.COMPANION;
         String fileName = this.getString(R.string.privacy_asset_file_name);
         Bundle arguments = companion.createArguments(fileName);
         // The same fragment instance as the Term row, so the file name set here replaces the
         // terms file name.
         this.fileReaderFragment.setArguments(arguments);
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         transaction.replace(R.id.ly_fragment_container, this.fileReaderFragment);
         transaction.addToBackStack(null);
         transaction.commit();
         title = this.getString(R.string.setting_privacypolicy);
         break;
      }
      case Inquiry: {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         transaction.replace(R.id.ly_fragment_container, this.inquiryFragment);
         transaction.addToBackStack(null);
         transaction.commit();
         title = this.getString(R.string.setting_inquiry);
         break;
      }
      case AboutApp: {
         WebViewFragment.Companion companion = WebViewFragment.COMPANION;
         String url = this.getString(R.string.about_app_url);
         Bundle arguments = companion.createArguments(url);
         // The shared web fragment gets the about URL here, replacing any FAQ URL set earlier.
         this.webViewFragment.setArguments(arguments);
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         transaction.replace(R.id.ly_fragment_container, this.webViewFragment);
         transaction.addToBackStack(null);
         transaction.commit();
         title = this.getString(R.string.setting_appinfo);
         break;
      }
      // Opens a separate activity, so the container, back stack and title stay as they are.
      case Login:
         this.startActivity(new Intent(this, LoginActivity.class));
         return;
      case Logout:
         // Logout happens only through the dialog's positive button. Returning here skips the
         // title update.
         this.showLogoutDialog();
         return;
      default:
         return;
      }

      // Reached only from the fragment cases, each of which assigns title.
      this.setToolbarTitle(title);
   }

   public final void setToolbarTitle(String title) {
      // Uses the cached lookup, so repeated title changes do not search the view tree again.
      Toolbar toolbar = (Toolbar)this.findCachedView(ViewIds.toolbar);
      toolbar.setTitle(title);
   }

   /**
    * The first call for an id runs findViewById and stores the result, and later calls return the
    * stored view. A null result is stored but still counts as a miss, so an id missing from the
    * layout is looked up again on every call.
    */
   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(id));
      if(view == null) {
         view = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must come before the toolbar lookups below, or findViewById would find nothing.
      this.setContentView(R.layout.activity_setting);
      ((Toolbar)this.findCachedView(ViewIds.toolbar)).setTitle(R.string.setting);
      ((Toolbar)this.findCachedView(ViewIds.toolbar)).setNavigationIcon(R.drawable.ic_back_green);
      ((Toolbar)this.findCachedView(ViewIds.toolbar)).setNavigationOnClickListener(new BackClickListener(this));
      // New fragment instances are made on every onCreate, including after recreation. The
      // saved-state guard below only controls whether the list is added.
      this.topListFragment = new TopListFragment();
      this.profileFragment = new ProfileFragment();
      this.notificationFragment = new NotificationFragment();
      this.tagEditFragment = new TagEditFragment();
      this.fileReaderFragment = new FileReaderFragment();
      this.webViewFragment = new WebViewFragment();
      this.inquiryFragment = new InquiryFragment();
      // A recreated activity gets its fragments back from the saved state, so the list is added
      // on a first start only.
      if (savedInstanceState == null) {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.add(R.id.ly_fragment_container, this.topListFragment);
         transaction.commit();
      }
   }

   public final void showLogoutDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getResources().getString(R.string.setting_logout_alert_title));
      builder.setMessage(this.getResources().getString(R.string.setting_logout_alert_body));
      // Back or a tap outside dismisses the dialog without logging out.
      builder.setCancelable(true);
      // Only this button reaches the logout action, through a listener holding this activity.
      builder.setPositiveButton(this.getResources().getString(R.string.dialog_positive), new LogoutConfirmListener(this));
      builder.setNegativeButton(this.getResources().getString(R.string.dialog_negative), DoneDialogListener.INSTANCE);
      builder.create().show();
   }

   /**
    * Undoes the most recent handleRow transaction. With an empty back stack the FragmentManager
    * does nothing.
    */
   public final void popBackStack() {
      this.getSupportFragmentManager().popBackStack();
   }
}
