/*
 * Tracks open pages as a singleton stack of (url, weak activity reference) pairs, with the newest
 * page on top, so pages can be found and unwound by url. pushActivity registers each activity with
 * the default EventBus and removeActivity unregisters it. navigateTo pops and finishes pages above
 * a target, then posts an IntentEvent, either for the matching page or, if the main or task-root
 * activity is reached first, carrying the url as "urlToOpen". Weak references let the stack hold
 * activities without keeping them alive.
 */
package com.dratalia.ebike.Utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.dratalia.ebike.weex.Utils.IntentEvent;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

public final class ActivityStack {
    /**
     * Holds only the first activity passed to setMainActivity; later calls leave it unchanged.
     */
    private Activity mainActivity;
    private Stack<Pair<String,WeakReference<Activity>>> activityStack = new Stack<>();


    /**
     * Holder idiom: the instance is created when getInstance is first called, and class loading
     * makes that thread-safe.
     */
    private static class InstanceHolder {
        private static final ActivityStack INSTANCE = new ActivityStack();
    }

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        return  InstanceHolder.INSTANCE;
    }

    public void setMainActivity(Activity activity) {
        if(mainActivity == null){
            mainActivity = activity;
        }
    }

    public void pushActivity(String url,Activity activity) {
         // The same url can be pushed more than once and gives separate entries.
         Pair<String,WeakReference<Activity>> pair = Pair.create(url,new WeakReference<Activity>(activity));
         activityStack.push(pair);
        // EventBus.register throws for a subscriber that is already registered, so the check
        // avoids that.
        if(!EventBus.getDefault().isRegistered(activity)){
            EventBus.getDefault().register(activity);
        }
    }


    public void navigateTo(String url,Intent intent) {
        if(TextUtils.isEmpty(url)){
            return;
        }
        boolean findMainActivity = false;
        int maxSize = activityStack.size();
        int i = 0;
        List<Activity> list = new LinkedList<Activity>();
        // The loop is bounded by the starting size because an entry with a null url is neither
        // popped nor matched, and without the bound it would be peeked forever. Example: with
        // stack [main "home", "a", "b"], navigateTo("a") finishes b and posts to a, while
        // navigateTo("x") finishes b and a, stops at main and posts "urlToOpen"=x.
        while (!activityStack.isEmpty() && i++ < maxSize) {
            Pair<String,WeakReference<Activity>> pair = activityStack.peek();
            if(pair.first!=null && !pair.first.equals(url)){
                if(pair.second != null && pair.second.get() !=null ){
                    Activity activity = pair.second.get();
                    // The main or task-root activity ends the unwind and stays on the stack.
                    if(activity == mainActivity || activity.isTaskRoot()){
                        findMainActivity = true;
                        break;

                    }else{
                        list.add(activity);
                    }
                }
                // Entries whose activity was already collected are popped without any finish call.
                activityStack.pop();
            }else if(pair.first!=null && pair.first.equals(url)){
                // The matching page stays on top and receives the caller's intent, which may be
                // null; findMainActivity stays false.
                EventBus.getDefault().post(new IntentEvent(intent));
                break;
            }
        }
        //finish activity in list
        for (Activity activity : list) {
           // Finishing happens only after the loop, once every entry to discard has been popped.
           activity.finish();
        }
        list.clear();
        if(findMainActivity){
            if(intent == null){
                intent = new Intent();
            }
            // hand the intent to the main activity through EventBus
              if(intent.hasExtra("urlToOpen")){
                  // An intent that already carries urlToOpen is not posted at all.
                  return;
              }
            // This writes into the caller's intent when one was given.
            intent.putExtra("urlToOpen",url);
            EventBus.getDefault().post(new IntentEvent(intent));
        }



    }
    /**
     * Scans from the top down and returns false for an empty stack.
     */
    public boolean hasPage(String url){
        if(activityStack==null || activityStack.isEmpty()){
            return false;
        }
        ListIterator<Pair<String,WeakReference<Activity>>> it = activityStack.listIterator(activityStack.size());
        while(it.hasPrevious())
        {
            Pair<String,WeakReference<Activity>> pair = it.previous();
            if(pair.first!=null && pair.first.equals(url)){
                return  true;
            }
            // The main activity's own entry is still checked for the url, but no entry below it
            // is.
            if(pair.second !=null && pair.second.get()==mainActivity){
               break;
            }
        }
        return false;

    }

    public  void exitApp(){
        Activity activity;
        Pair<String,WeakReference<Activity>> pair;
        while (!activityStack.isEmpty()) {
              pair = activityStack.pop();
              if(pair.second != null && pair.second.get() !=null ){
                  activity = pair.second.get();
                  activity.finish();
              }
        }
        // Terminates the process after finish has been requested for every live activity.
        System.exit(0);
    }

    public void removeActivity(String url, Activity activity) {
           Iterator<Pair<String,WeakReference<Activity>>> it = activityStack.iterator();
           Pair<String,WeakReference<Activity>> pair;
           while(it.hasNext()){
               pair = it.next();
               // Removes every entry for this activity, matched by equals. Entries whose reference
               // has been cleared are left in place.
               if(pair.second != null && pair.second.get() !=null && pair.second.get().equals(activity)){
                     EventBus.getDefault().unregister(activity);
                     it.remove();
               }
           }

    }
}
