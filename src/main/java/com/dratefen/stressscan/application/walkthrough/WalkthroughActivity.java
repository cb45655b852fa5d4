/*
 * Runs an onboarding pager and then sends the user on to HistoryActivity, either after a login or
 * after creating an anonymous account. onCreate wires the pager, the Skip and Next buttons and
 * page 0's state, and onPageSelected keeps the indicator and buttons in step with the page.
 * onStart goes straight to HistoryActivity when all four stored credentials are non-empty.
 * onAnonymousLogin marks the flow as anonymous and starts at most one registration at a time,
 * guarded by the registering flag. The anonymous flag survives recreation and is passed on as the
 * STARTMEASURE_FLG extra.
 */
package com.dratefen.stressscan.application.walkthrough;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dratefen.stressscan.R;
import com.dratefen.stressscan.application.BaseActivity;
import com.dratefen.stressscan.application.history.HistoryActivity;
import com.dratefen.stressscan.application.login.LoginActivity;
import com.dratefen.stressscan.application.widgets.IndicatorOvalLayout;

import java.util.HashMap;
import java.util.UUID;

import lib.app.common.ViewIds;
import lib.app.common.account.SocialLoginManager;
import lib.app.common.util.IntentExtra;
import lib.app.common.util.Prompt;
import lib.app.common.util.UserSession;

/**
 * Acts as the page listener for the walkthrough pages and as the ViewPager's page-change listener.
 */
public final class WalkthroughActivity extends BaseActivity implements WalkthroughPage.WalkthroughListener, ViewPager.OnPageChangeListener {

   /**
    * Set true by onAnonymousLogin, saved in onSaveInstanceState and restored in onCreate.
    */
   private boolean anonymousLogin;
   /**
    * Blocks a second anonymous registration while one is in progress. It is cleared in onStart,
    * when the prompt is shown, or through setRegistering.
    */
   private boolean registering;
   private HashMap viewCache;
   /**
    * onActivityResult acts only on results that carry this code.
    */
   private int requestCode = 100;

   public static final int getRequestCode(WalkthroughActivity activity) {
      return activity.requestCode;
   }

   /**
    * Static setter that lets other classes change the flag that onAnonymousLogin checks before
    * starting registration.
    */
   public static final void setRegistering(WalkthroughActivity activity, boolean registering) {
      activity.registering = registering;
   }

   // Clears the stored credentials and registers a throwaway anonymous account.
   private final void startAnonymousRegistration() {
      // All four values are emptied, so the onStart check treats the user as signed out.
      UserSession.INSTANCE.setEmail(this, "");
      UserSession.INSTANCE.setPassword(this, "");
      UserSession.INSTANCE.setToken(this, "");
      UserSession.INSTANCE.setUserId(this, "");
      // Registration starts only when Prompt.isShown reports true. Otherwise the prompt is shown
      // and registering is reset, so the next anonymous tap can try again.
      if(!Prompt.INSTANCE.isShown(this)) {
         Prompt.INSTANCE.show(this, null);
         this.registering = false;
      } else {
         // Each attempt builds a new pair: a random 36-character UUID before a fixed domain for
         // the email, and a separate UUID as the password.
         String email = UUID.randomUUID().toString() + "@anonymous-account.example";
         String password = UUID.randomUUID().toString();
         SocialLoginManager loginManager = new SocialLoginManager(this);
         // The success, failure and cancel callbacks all receive the generated email and password.
         // The failure callback also receives the manager, and a shared no-op object fills the
         // fourth slot.
         loginManager.registerAnonymous(email, password,
               new AnonymousRegistrationSuccess(this, email, password),
               new AnonymousRegistrationFailure(loginManager, this, email, password),
               NoOpCallback.INSTANCE,
               new AnonymousRegistrationCancel(this, email, password));
      }
   }

   /**
    * Same caching as the settings screen: a found view is kept, while a null result is looked up
    * again on every call.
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

   // Swallows the back key while the walkthrough is shown.
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      boolean handled;
      // Only the down event of KEYCODE_BACK is dropped. The up event and all other keys pass
      // through normally.
      if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
         // Returning false without calling super keeps the back press from reaching the activity's
         // normal back handling.
         handled = false;
      } else {
         handled = super.dispatchKeyEvent(event);
      }

      return handled;
   }

   @Override
   public void onAnonymousLogin() {
      // The flag is set before the guard, so a tap during an ongoing registration still marks the
      // flow as anonymous.
      this.anonymousLogin = true;
      // Only a tap made while no registration is running starts one.
      if(!this.registering) {
         this.registering = true;
         this.startAnonymousRegistration();
      }

   }

   @Override
   public void onLoginRequested() {
      Intent intent = new Intent(this, LoginActivity.class);
      // The result comes back to onActivityResult tagged with the request code passed here.
      this.startActivityForResult(intent, 0);
   }

   @Override
   public void onPageScrollStateChanged(int state) {
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   @Override
   public void onPageSelected(int position) {
      ((IndicatorOvalLayout)this.findCachedView(ViewIds.indicator)).selectOval(position);
      // Pages 0 and 1 show Skip and Next, and page 2 hides both. Any other position leaves them as
      // they are.
      switch(position) {
      case 0:
      case 1:
         // The visibility checks skip setVisibility calls when the buttons are already in the
         // wanted state.
         if(((TextView)this.findCachedView(ViewIds.tv_start_skip)).getVisibility() != View.VISIBLE) {
            ((TextView)this.findCachedView(ViewIds.tv_start_skip)).setVisibility(View.VISIBLE);
         }

         if(((TextView)this.findCachedView(ViewIds.tv_start_next)).getVisibility() != View.VISIBLE) {
            ((TextView)this.findCachedView(ViewIds.tv_start_next)).setVisibility(View.VISIBLE);
            return;
         }

         return;
      case 2:
         if(((TextView)this.findCachedView(ViewIds.tv_start_skip)).getVisibility() != View.GONE) {
            ((TextView)this.findCachedView(ViewIds.tv_start_skip)).setVisibility(View.GONE);
         }

         if(((TextView)this.findCachedView(ViewIds.tv_start_next)).getVisibility() != View.GONE) {
            ((TextView)this.findCachedView(ViewIds.tv_start_next)).setVisibility(View.GONE);
            return;
         }

         return;
      default:
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Any other result, or a different request code, keeps the user on the walkthrough.
      if(requestCode == this.requestCode && resultCode == RESULT_OK) {
         Context context = this.getApplicationContext();
         Intent intent = new Intent(context, HistoryActivity.class);
         // Tells HistoryActivity whether the anonymous path was taken. finish then removes the
         // walkthrough from the back stack.
         intent.putExtra(IntentExtra.STARTMEASURE_FLG.getKey(), this.anonymousLogin);
         this.startActivity(intent);
         this.finish();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Restores the anonymous flag after recreation, defaulting to false if the key is missing.
      if(savedInstanceState != null) {
         this.anonymousLogin = savedInstanceState.getBoolean("isAnonymousLogin", false);
      }

      this.setContentView(R.layout.activity_walkthrough);
      ViewPager pager = (ViewPager)this.findCachedView(ViewIds.wd_start_pager);
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      Context context = this.getApplicationContext();
      pager.setAdapter(new WalkthroughPagerAdapter(fragmentManager, context));
      pager.a(this);
      ((TextView)this.findCachedView(ViewIds.tv_start_skip)).setOnClickListener(new SkipClickListener(this));
      ((TextView)this.findCachedView(ViewIds.tv_start_next)).setOnClickListener(new NextClickListener(this));
      // Applies page 0's Skip/Next state at start-up, since the pager does not report its initial
      // page to the listener.
      this.onPageSelected(0);
      ((IndicatorOvalLayout)this.findCachedView(ViewIds.indicator)).selectOval(0);
      UserSession.INSTANCE.syncSession(this);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // A null outState throws instead of being skipped.
      if(outState != null) {
         outState.putBoolean("isAnonymousLogin", this.anonymousLogin);
      } else {
         throw new NullPointerException();
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      i.a.b.c("onStart");
      UserSession session = UserSession.INSTANCE;
      Context context = this.getApplicationContext();
      // The checks short-circuit: with email "a@b" and an empty password, the token and user id
      // are never read and signedIn stays false. All four must be non-empty.
      boolean emailEmpty = session.getEmail(context).length() == 0;
      boolean signedIn = false;
      boolean empty;
      if(!emailEmpty) {
         session = UserSession.INSTANCE;
         context = this.getApplicationContext();
         empty = session.getPassword(context).length() == 0;
         if(!empty) {
            session = UserSession.INSTANCE;
            context = this.getApplicationContext();
            empty = session.getToken(context).length() == 0;
            if(!empty) {
               session = UserSession.INSTANCE;
               context = this.getApplicationContext();
               if(session.getUserId(context).length() != 0) {
                  signedIn = true;
               }
            }
         }
      }

      // Takes the same route as a successful login result: open HistoryActivity with the anonymous
      // flag and close the walkthrough.
      if(signedIn) {
         context = this.getApplicationContext();
         Intent intent = new Intent(context, HistoryActivity.class);
         intent.putExtra(IntentExtra.STARTMEASURE_FLG.getKey(), this.anonymousLogin);
         this.startActivity(intent);
         this.finish();
      }

      // Reset on every start, so a registration left running when the screen was hidden does not
      // block the next anonymous tap.
      this.registering = false;
   }
}
