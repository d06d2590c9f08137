/*
 * Keeps an encrypted snapshot of reminder rules, resolved and seen due keys, snoozes and selected
 * preferences, and drives one AlarmManager alarm and the reminder notifications from it. sync
 * rebuilds the snapshot from an open VaultStore and schedules the earliest pending reminder. fire
 * runs when that alarm goes off: it posts a notification under a fresh token, marks the keys as
 * seen and schedules the next one. respond takes the done, skipped or snooze answers tied to that
 * token and updates the snapshot, notification and alarm. Every public entry point that touches
 * the snapshot is synchronized on the class, so these read-modify-write cycles do not interleave.
 */
package hu.lanvenor.etp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Reminders {
  /**
   * Names the keystore entry; with another alias a new key would be created and existing
   * reminders.enc files could no longer be decrypted.
   */
  private static final String ALIAS = "etp_reminders_v1";

  private static File file(Context c) { return new File(c.getFilesDir(), "reminders.enc"); }
  /**
   * Returns the AES key from the Android keystore, generating a GCM-only key with no padding on
   * first use; the key is looked up by alias on every call.
   */
  private static SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
    if (!ks.containsAlias(ALIAS)) {
      KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      g.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      g.generateKey();
    }
    return (SecretKey) ks.getKey(ALIAS, null);
  }
  private static void write(Context c, JSONObject st) throws Exception { writeFile(file(c), st); }
  /**
   * Encrypts the whole state as UTF-8 JSON. The cipher is initialised without an IV, so the
   * provider picks a fresh one each call; it is stored Base64-encoded as nonce beside the
   * ciphertext and written through VaultStore.atomic.
   */
  static void writeFile(File f, JSONObject st) throws Exception {
    Cipher ci = Cipher.getInstance("AES/GCM/NoPadding"); ci.init(Cipher.ENCRYPT_MODE, key());
    VaultStore.atomic(f, VaultStore.obj("nonce", VaultStore.b64(ci.getIV()),
        "ct", VaultStore.b64(ci.doFinal(st.toString().getBytes(StandardCharsets.UTF_8)))));
  }
  private static JSONObject read(Context c) throws Exception { return readFile(file(c)); }
  /**
   * Reverses writeFile using the stored nonce and a 128-bit GCM tag; a changed file or a different
   * key makes doFinal throw, which sync treats as having no previous state.
   */
  static JSONObject readFile(File f) throws Exception {
    JSONObject b = VaultStore.read(f); Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
    ci.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, VaultStore.unb64(b.getString("nonce"))));
    return new JSONObject(new String(ci.doFinal(VaultStore.unb64(b.getString("ct"))), StandardCharsets.UTF_8));
  }

  public static void channels(Context c) { ReminderSounds.createDefaults(c); }
  /**
   * Request code 1 and the same explicit intent give every call the same PendingIntent identity,
   * so cancel matches whatever alarm was set before.
   */
  private static PendingIntent pending(Context c) {
    return PendingIntent.getBroadcast(c, 1, new Intent(c, ReminderReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  /**
   * Notification id 1 is the live reminder and id 2 the sound preview, matching the mode passed to
   * post.
   */
  public static synchronized void stop(Context c) {
    c.getSystemService(AlarmManager.class).cancel(pending(c));
    new AtomicFile(file(c)).delete();
    c.getSystemService(NotificationManager.class).cancel(1);
    c.getSystemService(NotificationManager.class).cancel(2);
  }
  public static synchronized void sync(Context c, VaultStore vs) throws Exception {
    // applyResponses runs before anything else, even when reminders are switched off.
    applyResponses(c, vs); JSONObject p=vs.vault.getJSONObject("prefs");
    if(!p.optBoolean("reminders_enabled",true)){ stop(c); return; }
    JSONObject seen=new JSONObject(), snoozed=new JSONObject();
    // Seen times and snoozes carry over only when the old snapshot belongs to the same profile; a
    // missing or undecryptable file is ignored and both start empty.
    try { JSONObject old=read(c); if(vs.profileId.equals(old.optString("profile"))){ seen=old.optJSONObject("seen"); if(old.optJSONObject("snoozed")!=null) snoozed=old.getJSONObject("snoozed"); } } catch(Exception ignored){}
    // optJSONObject gives null when the old snapshot had no seen object, so it is reset here.
    if(seen==null) seen=new JSONObject(); JSONArray rules=new JSONArray(); JSONObject resolved=new JSONObject();
    for(String section:new String[]{"schedules","routines"}) { JSONArray a=VaultStore.list(vs.vault,section);
      // Every schedule becomes a med rule; a routine uses its own kind field, defaulting to
      // routine.
      for(int i=0;i<a.length();i++){JSONObject s=a.getJSONObject(i);String kind=section.equals("schedules")?"med":s.optString("kind","routine");
        // Each kind is gated by its own switch for measure, sos and med, and any other kind by the
        // routine switch; both the rule and the switch default to enabled.
        String parent=kind.equals("med")?"meds_reminders_enabled":kind.equals("measure")?"measure_reminders_enabled":kind.equals("sos")?"timer_reminders_enabled":"routine_reminders_enabled";
        if(s.optBoolean("enabled",true)&&p.optBoolean(parent,true)) {
          rules.put(VaultStore.obj("id",s.getString("id"),"kind",kind,"sound_choice",s.optString("sound_choice",""),"times",s.getJSONArray("times"),"days",s.getJSONArray("days"),"start_date",s.getString("start_date"),"end_date",s.opt("end_date")));
        } } }
    for(String section:new String[]{"log","routine_log"}) { JSONArray a=VaultStore.list(vs.vault,section);
      // A due key counts as resolved once its log entry has any status other than pending; this
      // set is rebuilt from the vault on each sync, not carried over.
      for(int i=0;i<a.length();i++){JSONObject e=a.getJSONObject(i);if(!"pending".equals(e.optString("status")))VaultStore.put(resolved,e.optString("due_key"),true);} }
    JSONObject prefs=new JSONObject();
    // Only these preferences are copied into the snapshot, so fire and respond can work without
    // the vault.
    String[] names={"remind_before_min","grace_after_min","min_repeat_min","sos_after_min","min_repeat_critical_min","sound_enabled","quiet_hours_enabled","quiet_start","quiet_end","quiet_allow_critical","sound_volume","sound_med_choice","sound_routine_choice","sound_measure_choice","sound_sos_choice"};
    for(String n:names)if(p.has(n))VaultStore.put(prefs,n,p.opt(n));
    JSONObject st=VaultStore.obj("profile",vs.profileId,"rules",rules,"resolved",resolved,"seen",seen,"snoozed",snoozed,
        "prefs",prefs);
    // The live reminder is cleared and the alarm recomputed from the freshly written state.
    write(c,st); c.getSystemService(NotificationManager.class).cancel(1); schedule(c,st);
  }
  /**
   * Result of next: at stays Long.MAX_VALUE when nothing is pending; keys holds every due key
   * sharing the earliest time, with kind and sound taken from the highest-priority one; critical
   * is only ever set false.
   */
  static final class Candidate { long at=Long.MAX_VALUE; List<String> keys=new ArrayList<>(); boolean critical; String kind="routine", sound=""; }
  // Finds the earliest pending reminder time from yesterday on, with every due key that shares it.
  private static Candidate next(JSONObject st,long now) throws Exception {
    Candidate c=new Candidate(); JSONObject p=st.getJSONObject("prefs"),seen=st.getJSONObject("seen"),res=st.getJSONObject("resolved");
    // Dates are built in the device's current time zone, so the same rules map to different
    // instants after a zone change.
    ZoneId z=ZoneId.systemDefault(); LocalDate today=Instant.ofEpochMilli(now).atZone(z).toLocalDate(); JSONArray rules=st.getJSONArray("rules");
    for(int i=0;i<rules.length();i++){JSONObject r=rules.getJSONObject(i); LocalDate a=LocalDate.parse(r.getString("start_date"));
      // Scanning starts at yesterday so a window crossing midnight is still found; nine days from
      // there reach a full week ahead.
      LocalDate from=a.isAfter(today.minusDays(1))?a:today.minusDays(1); String endS=r.optString("end_date","");
      // An end_date stored as JSON null reads back as the text null here, so both that and an
      // empty string mean no end date.
      for(int dd=0;dd<9;dd++){LocalDate d=from.plusDays(dd); if(!endS.isEmpty()&&!endS.equals("null")&&d.isAfter(LocalDate.parse(endS)))continue;
        // days uses 0 for Monday through 6 for Sunday, since getValue runs from 1 to 7.
        JSONArray days=r.getJSONArray("days"); boolean ok=false; for(int j=0;j<days.length();j++)if(days.getInt(j)==d.getDayOfWeek().getValue()-1)ok=true; if(!ok)continue;
        // The due key is id|YYYY-MM-DD|time, the same string looked up in resolved, seen and
        // snoozed.
        JSONArray times=r.getJSONArray("times"); for(int j=0;j<times.length();j++){String t=times.getString(j),key=r.getString("id")+"|"+d+"|"+t; if(res.optBoolean(key,false))continue;
          // sos rules start exactly at due with no early notice; others start remind_before_min
          // early, and all stay eligible until grace_after_min (default 60) past due.
          long due=d.atTime(LocalTime.parse(t)).atZone(z).toInstant().toEpochMilli(); boolean sos="sos".equals(r.optString("kind")); long start=sos?due:due-Math.max(0,p.optInt("remind_before_min",0))*60000L, latest=due+Math.max(0,p.optInt("grace_after_min",60))*60000L, snooze=st.optJSONObject("snoozed")==null?0:st.getJSONObject("snoozed").optLong(key,0);
          // A snooze replaces the start and keeps the window open at least five minutes past it;
          // the 2000 ms slack tolerates an alarm that fires slightly late.
          if(snooze>0){start=snooze;latest=Math.max(latest, snooze+300000L);} if(now>latest+2000)continue;
          String rk=ReminderSounds.normalizeKind(r.optString("kind","routine")); int repeat=sos?0:p.optInt("min_repeat_min",30); long lastSeen=seen.optLong(key,0);
          // Example with remind_before 10, grace 60, repeat 30 and an 08:00 due: the first
          // candidate is 07:50, after it is seen 08:20, then 08:50; 09:20 passes 09:00:02, so the
          // key drops out. With repeat zero a seen key returns only when snoozed.
          if(lastSeen>0&&repeat<=0&&snooze==0) continue; long cand=Math.max(start,now); if(lastSeen>0&&snooze==0)cand=Math.max(cand,lastSeen+Math.max(1,repeat)*60000L);
          // An earlier time replaces the candidate; an equal time is merged so one notification
          // covers both, keeping the sound of the higher-priority kind.
          if(cand>latest+2000L) continue; if(cand<c.at){c.at=cand;c.keys.clear();c.keys.add(key);c.critical=false;c.kind=rk;c.sound=r.optString("sound_choice","");}
          else if(cand==c.at){c.keys.add(key);if(ReminderSounds.priority(rk)>ReminderSounds.priority(c.kind)){c.kind=rk;c.sound=r.optString("sound_choice","");}}}}}
    return c;
  }
  private static void schedule(Context c, JSONObject st) throws Exception {
    // The old alarm is cancelled first; next looks one second ahead, and the alarm time is held at
    // least that far in the future.
    AlarmManager am=c.getSystemService(AlarmManager.class); am.cancel(pending(c)); Candidate cand=next(st,System.currentTimeMillis()+1000);
    // With nothing pending no alarm remains, since it was cancelled above.
    if(cand.at==Long.MAX_VALUE)return; long at=Math.max(System.currentTimeMillis()+1000,cand.at);
    // Exact alarms are used below Android 12 or when permitted; a SecurityException falls through
    // to an inexact alarm, which the system may delay.
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S||am.canScheduleExactAlarms()){try{am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pending(c));return;}catch(SecurityException ignored){}}
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pending(c));
  }
  public static synchronized void fire(Context c) {
    // Reminders are shown only when the earliest candidate is due within two seconds, otherwise
    // the alarm is just set again; any failure stores an error message and sets no new alarm.
    try { JSONObject st=read(c); Candidate cand=next(st,System.currentTimeMillis());
      // prefs is copied through its JSON text, so the rule's sound override lands only in the copy
      // kept with the active record.
      if(cand.at<=System.currentTimeMillis()+2000){ JSONObject p=new JSONObject(st.getJSONObject("prefs").toString());
        if(!cand.sound.isEmpty())VaultStore.put(p,"sound_"+cand.kind+"_choice",cand.sound);
        boolean silent=ReminderSounds.silent(p,cand.kind,LocalTime.now());
        // With notifications disabled an error message is stored and nothing is posted, yet the
        // keys are still marked seen below.
        boolean off=!c.getSystemService(NotificationManager.class).areNotificationsEnabled(); if(off)c.getSharedPreferences("app",Context.MODE_PRIVATE).edit().putString("reminder_error","Az értesítések le vannak tiltva.").apply(); String token=UUID.randomUUID().toString(); JSONArray a=new JSONArray();
        // The rule id is the text before the first bar; if no rule matches, the candidate's kind
        // is used.
        for(String k:cand.keys){JSONObject r=VaultStore.find(st.getJSONArray("rules"),k.split("\\|",-1)[0]);a.put(VaultStore.obj("key",k,"kind",r==null?cand.kind:r.optString("kind","routine")));}
        // The active record is written before posting so the actions and alert screen can look up
        // the token; each fire replaces the previous token.
        st.put("active",VaultStore.obj("token",token,"items",a,"kind",cand.kind,"prefs",p,"created",System.currentTimeMillis())); write(c,st); if(!off)post(c,cand.keys.size(),silent,cand.kind,p,1,token,true); JSONObject seen=st.getJSONObject("seen");
        // Marking seen starts the repeat interval in next, and a snooze that has now fired is
        // consumed.
        for(String k:cand.keys){VaultStore.put(seen,k,System.currentTimeMillis());if(st.optJSONObject("snoozed")!=null)st.getJSONObject("snoozed").remove(k);}
        // Drop "seen" entries older than eight days.
        Iterator<String> it=seen.keys(); List<String> old=new ArrayList<>(); while(it.hasNext()){String k=it.next();if(seen.optLong(k)<System.currentTimeMillis()-8*86400000L)old.add(k);} for(String k:old)seen.remove(k); write(c,st);
      } schedule(c,st); } catch(Exception e){ c.getSharedPreferences("app",Context.MODE_PRIVATE).edit().putString("reminder_error","Emlékeztetőhiba: nyisd meg a profilt az újraütemezéshez.").apply(); }
  }
  /**
   * Re-arms the alarm from the stored snapshot without the vault; with no snapshot nothing
   * happens, and a read failure only stores an error message.
   */
  public static synchronized void reschedule(Context c) {
    try{ if(file(c).exists())schedule(c,read(c)); }catch(Exception e){c.getSharedPreferences("app",Context.MODE_PRIVATE).edit().putString("reminder_error","Az emlékeztetők újraépítéséhez nyisd meg a profilt.").apply();}}
  /**
   * Posts a plain med notification with no token, so it has no action buttons and opens the main
   * screen.
   */
  public static void post(Context c,int n,boolean silent){post(c,n,silent,"med",new JSONObject(),1);}
  /**
   * Sound preview on id 2, using the same silent rules as real reminders.
   */
  public static void preview(Context c,String kind,JSONObject p){post(c,1,ReminderSounds.silent(p,kind,LocalTime.now()),kind,p,2);}
  public static synchronized boolean applyResponses(Context c,VaultStore vs)throws Exception{return ReminderResponses.apply(c,vs);}
  /**
   * Gives the active record only for a matching token that still has items; a null token or
   * missing file gives null.
   */
  public static synchronized JSONObject active(Context c,String token)throws Exception{if(token==null||!file(c).exists())return null;JSONObject st=read(c);JSONObject a=st.optJSONObject("active");return a!=null&&token.equals(a.optString("token"))&&a.getJSONArray("items").length()>0?a:null;}
  /**
   * A null key answers every item. Snoozed items leave the active list and return through next
   * five minutes later; done or skipped ones go to ReminderResponses and are marked resolved. An
   * unknown token or key returns false without writing. The notification is reposted with alert
   * false so the count updates silently, or removed when empty.
   */
  public static synchronized boolean respond(Context c,String token,String key,String r)throws Exception{if(!Arrays.asList("done","skipped","snooze").contains(r))return false;JSONObject a=active(c,token);if(a==null)return false;JSONObject st=read(c);JSONArray in=a.getJSONArray("items");JSONArray out=new JSONArray();boolean hit=false;if(st.optJSONObject("snoozed")==null)st.put("snoozed",new JSONObject());for(int i=0;i<in.length();i++){JSONObject it=in.getJSONObject(i);String k=it.getString("key");if(key!=null&&!key.equals(k)){out.put(it);continue;}hit=true;if(r.equals("snooze"))st.getJSONObject("snoozed").put(k,System.currentTimeMillis()+300000L);else{ReminderResponses.append(c,st.getString("profile"),k,r);st.getJSONObject("resolved").put(k,true);st.getJSONObject("snoozed").remove(k);}}if(!hit)return false;a.put("items",out);st.put("active",a);write(c,st);if(out.length()==0)c.getSystemService(NotificationManager.class).cancel(1);else post(c,out.length(),ReminderSounds.silent(a.getJSONObject("prefs"),a.getString("kind"),LocalTime.now()),a.getString("kind"),a.getJSONObject("prefs"),1,token,false);schedule(c,st);return true;}
  /**
   * All buttons share request code 0, so the action and the data URI carrying token and response
   * keep each PendingIntent distinct instead of overwriting each other's extras.
   */
  private static PendingIntent response(Context c,String token,String r){return PendingIntent.getBroadcast(c,0,new Intent(c,ReminderActionReceiver.class).setAction("etp."+r).setData(Uri.parse("etp://response/"+token+"/"+r)).putExtra("token",token).putExtra("response",r),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
  /**
   * Always alerts and has no token.
   */
  static void post(Context c,int n,boolean silent,String kind,JSONObject p,int mode){post(c,n,silent,kind,p,mode,null,true);}
  /**
   * With a token, tapping opens the alert screen, its data URI keeping the PendingIntent distinct
   * per token; without one it opens MainActivity and auto-cancels. Silent cases use the silent
   * channel.
   */
  private static void post(Context c,int n,boolean silent,String kind,JSONObject p,int mode,String token,boolean alert){channels(c);String ch=silent?ReminderSounds.SILENT:ReminderSounds.ensureChannel(c,kind,p);PendingIntent open=PendingIntent.getActivity(c,0,token==null?new Intent(c,MainActivity.class):new Intent(c,ReminderAlertActivity.class).putExtra("token",token).setData(Uri.parse("etp://alert/"+token)),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b=new Notification.Builder(c,ch).setSmallIcon(R.drawable.ic_notification).setContentTitle((mode==2?"E.T.P. hangpróba · ":"E.T.P. · ")+ReminderSounds.title(kind))
      .setContentText(mode==2?(silent?"Néma próba a jelenlegi beállítások miatt.":"A kiválasztott értesítési csatorna próbája."):(n>1?n+" esedékes teendő. Érintsd meg a válaszokhoz.":"Elérkezett a beállított időpont. Válaszolj a jelzésre.")).setContentIntent(open)
      .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(token==null).setOnlyAlertOnce(!alert).setCategory(Notification.CATEGORY_ALARM);
    // Answer buttons appear only for a single item, skipped only for med; snooze is always
    // offered.
    if(token!=null){b.setStyle(new Notification.BigTextStyle().bigText("Elérkezett a beállított időpont. A jelzés megérintésével megnyílik a figyelmeztető ablak."));
      if(n==1){b.addAction(new Notification.Action.Builder(null,kind.equals("med")?"Bevettem":"Kész",response(c,token,"done")).build());if(kind.equals("med"))b.addAction(new Notification.Action.Builder(null,"Kihagyom",response(c,token,"skipped")).build());}
      // A full-screen alert is requested only when sounding, and the notification id is the mode.
      b.addAction(new Notification.Action.Builder(null,"5 perc múlva",response(c,token,"snooze")).build());if(!silent&&alert)b.setFullScreenIntent(open,true);} c.getSystemService(NotificationManager.class).notify(mode,b.build());
  }
}
