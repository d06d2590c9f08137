/*
 * Keeps each profile's data as a JSON vault, encrypted with a key derived from a password, in one
 * file per profile under the app's files directory. The create, password unlock and PIN unlock
 * paths build or decrypt a vault and check it with validate. Only after that do they store the
 * key, salt, id, name and vault in the instance fields, where they stay until lock clears them.
 * save re-encrypts the current vault under the held key and salt with a new nonce. Static helpers
 * edit the JSON lists by id and write files through AtomicFile, and backups reuse the same
 * envelope with their own salt and a marker.
 */
package hu.lanvenor.etp;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VaultStore {
    /**
     * Every name here becomes an empty array in empty, and validate requires each one to be an
     * array of objects with unique, non-empty "id" strings.
     */
    public static final String[] LISTS = {"meds","schedules","log","measurements","sos","routines","routine_log"};
    /**
     * key and salt are non-null only while a profile is unlocked; lock zeroes key and nulls all
     * five session fields together.
     */
    private final Context context; private byte[] key, salt; public String profileId, profileName; public JSONObject vault;
    public VaultStore(Context c){context=c.getApplicationContext();}
    /**
     * ISO-8601 local date-time with fractional seconds dropped.
     */
    public static String now(){return LocalDateTime.now().withNano(0).toString();}
    public static String id(String p){return p+UUID.randomUUID().toString();}
    /**
     * Arguments alternate key and value, e.g. obj("a",1,"b",true) gives {"a":1,"b":true}; a
     * JSONException is rethrown unchecked.
     */
    public static JSONObject obj(Object... kv){JSONObject o=new JSONObject();try{for(int i=0;i<kv.length;i+=2)o.put((String)kv[i],kv[i+1]);}catch(JSONException e){throw new IllegalArgumentException(e);}return o;}
    public static void put(JSONObject o,String k,Object v){try{o.put(k,v);}catch(JSONException e){throw new IllegalArgumentException(e);}}
    public static String b64(byte[] b){return Base64.encodeToString(b,Base64.NO_WRAP);} public static byte[] unb64(String s){return Base64.decode(s,Base64.NO_WRAP);}
    /**
     * mkdirs runs on every call, so the directory exists before any list or write.
     */
    public File folder(){File d=new File(context.getFilesDir(),"profiles");d.mkdirs();return d;}
    /**
     * Only letters, digits, underscore and hyphen pass, so an id cannot hold dots or path
     * separators and the file stays inside the profiles folder.
     */
    private File file(String id){if(!id.matches("[a-zA-Z0-9_-]+"))throw new IllegalArgumentException("Profilazonosító");return new File(folder(),id+".json");}
    /**
     * A file that cannot be read or parsed is still listed under a fallback name rather than
     * dropped.
     */
    public List<JSONObject> profiles(){List<JSONObject> out=new ArrayList<>();File[] f=folder().listFiles((d,n)->n.endsWith(".json"));if(f!=null)for(File a:f){try{JSONObject o=read(a);out.add(obj("id",a.getName().replace(".json",""),"name",o.optString("name","Profil")));}catch(Exception e){out.add(obj("id",a.getName().replace(".json",""),"name","Sérült profil – "+a.getName()));}}return out;}
    public static JSONObject read(File f)throws Exception{try(InputStream in=new AtomicFile(f).openRead()){return new JSONObject(new String(readAll(in,50*1024*1024),StandardCharsets.UTF_8));}}
    /**
     * The size check runs before each write, so the buffer never grows past max; for callers here
     * max is 50*1024*1024 = 52,428,800 bytes.
     */
    public static byte[] readAll(InputStream in,int max)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[] b=new byte[8192];int n;while((n=in.read(b))!=-1){if(o.size()+n>max)throw new IOException("A fájl túl nagy (legfeljebb 50 MB).");o.write(b,0,n);}return o.toByteArray();}
    /**
     * finishWrite replaces the target only after the whole write; on an exception failWrite
     * discards the partial data and the previous file is kept.
     */
    public static void atomic(File f,JSONObject o)throws Exception{AtomicFile a=new AtomicFile(f);FileOutputStream out=null;try{out=a.startWrite();out.write(o.toString().getBytes(StandardCharsets.UTF_8));a.finishWrite(out);}catch(Exception e){if(out!=null)a.failWrite(out);throw e;}}
    public static JSONObject empty(){JSONObject v=obj("schema",2,"created_at",now(),"updated_at",now(),"prefs",obj("reminders_enabled",true,"remind_before_min",0,"grace_after_min",60,"min_repeat_min",30,"sound_enabled",true));for(String l:LISTS)put(v,l,new JSONArray());return v;}
    /**
     * Validation, key derivation and encryption all happen before any session field changes, and
     * lock runs only after the file is written. A failed write therefore leaves the currently
     * unlocked profile as it was, with the new key zeroed.
     */
    public void create(String name,String pass,JSONObject v)throws Exception{if(name.trim().isEmpty()||pass.length()<12)throw new Exception("Név és legalább 12 karakteres jelszó szükséges.");validate(v);byte[] s=Crypto.random(16),k=Crypto.derive(pass,s);String id=UUID.randomUUID().toString();JSONObject e=encryptEnvelope(v,k,s);put(e,"name",name.trim());try{atomic(file(id),e);}catch(Exception ex){Arrays.fill(k,(byte)0);throw ex;}lock();key=k;salt=s;profileId=id;profileName=name.trim();vault=v;}
    /**
     * Any failure after derivation, whether decryption with a wrong password or an invalid vault,
     * zeroes the derived key and is reported as one message. The current session is replaced only
     * on success.
     */
    public void unlock(String id,String pass)throws Exception{JSONObject e=read(file(id));byte[] s=unb64(e.getString("salt")),k=Crypto.derive(pass,s);try{JSONObject v=decryptEnvelope(e,k);validate(v);lock();key=k;salt=s;profileId=id;profileName=e.optString("name","Profil");vault=v;}catch(Exception ex){Arrays.fill(k,(byte)0);throw new Exception("Hibás jelszó vagy sérült profil. Az adatok változatlanok.",ex);}}
    /**
     * enablePin proves the password by decrypting the stored file before PinAccess.set is reached;
     * it passes the session key and salt, and zeroes its own derived copy in finally.
     */
    public boolean hasPin(String id){return PinAccess.enabled(context,id);} public void enablePin(String pass,String pin)throws Exception{JSONObject e=read(file(profileId));byte[] k=Crypto.derive(pass,unb64(e.getString("salt")));try{decryptEnvelope(e,k);PinAccess.set(context,profileId,pin,key,salt);}finally{Arrays.fill(k,(byte)0);}}public void disablePin(){PinAccess.remove(context,profileId);} 
    /**
     * The key is taken from PinAccess instead of a password derivation, and the salt is read from
     * the file so that later saves keep it.
     */
    public void unlockPin(String id,String pin)throws Exception{JSONObject p=PinAccess.unlock(context,id,pin);JSONObject e=read(file(id));byte[] k=unb64(p.getString("key"));try{JSONObject v=decryptEnvelope(e,k);validate(v);lock();key=k;salt=unb64(e.getString("salt"));profileId=id;profileName=e.optString("name","Profil");vault=v;}catch(Exception ex){Arrays.fill(k,(byte)0);throw new Exception("A PIN-belépés nem érhető el. Használd a jelszót.",ex);}}
    /**
     * Validating first means an invalid in-memory vault is never written.
     */
    public void save()throws Exception{if(key==null)throw new Exception("Zárolt profil");validate(vault);put(vault,"updated_at",now());JSONObject e=encryptEnvelope(vault,key,salt);put(e,"name",profileName);atomic(file(profileId),e);}
    /**
     * The old password is checked by decrypting the stored file. The vault is re-encrypted under a
     * new salt and key and written first, and only then is PIN access removed, since it was set
     * with the old key. Last, the old key is zeroed and replaced.
     */
    public void changePassword(String oldPass,String newPass)throws Exception{if(newPass.length()<12)throw new Exception("Legalább 12 karakter szükséges.");JSONObject e=read(file(profileId));byte[] old=Crypto.derive(oldPass,unb64(e.getString("salt")));try{decryptEnvelope(e,old);}finally{Arrays.fill(old,(byte)0);}byte[] s=Crypto.random(16),k=Crypto.derive(newPass,s);JSONObject n=encryptEnvelope(vault,k,s);put(n,"name",profileName);atomic(file(profileId),n);PinAccess.remove(context,profileId);Arrays.fill(key,(byte)0);key=k;salt=s;}
    /**
     * The password is checked before deleting, then PIN and reminder data for the same id are
     * removed and the session is locked.
     */
    public void delete(String pass)throws Exception{String id=profileId;JSONObject e=read(file(id));byte[] k=Crypto.derive(pass,unb64(e.getString("salt")));try{decryptEnvelope(e,k);}finally{Arrays.fill(k,(byte)0);}new AtomicFile(file(id)).delete();PinAccess.remove(context,id);ReminderResponses.delete(context,id);lock();}
    public void lock(){if(key!=null)Arrays.fill(key,(byte)0);key=salt=null;vault=null;profileId=profileName=null;}
    /**
     * Each call draws a new random 12-byte nonce; the salt is stored in plain form next to it so
     * the key can be derived again from the password.
     */
    public static JSONObject encryptEnvelope(JSONObject v,byte[] k,byte[] s)throws Exception{byte[] n=Crypto.random(12);return obj("salt",b64(s),"nonce",b64(n),"ct",b64(Crypto.crypt(Cipher.ENCRYPT_MODE,k,n,v.toString().getBytes(StandardCharsets.UTF_8))));}
    /**
     * A nonce that is not 12 bytes, or ciphertext under 16 bytes, is rejected before decryption is
     * tried.
     */
    public static JSONObject decryptEnvelope(JSONObject e,byte[] k)throws Exception{byte[] n=unb64(e.getString("nonce")),c=unb64(e.getString("ct"));if(n.length!=12||c.length<16)throw new Exception("Sérült titkosított adat");return new JSONObject(new String(Crypto.crypt(Cipher.DECRYPT_MODE,k,n,c),StandardCharsets.UTF_8));}
    /**
     * The backup gets its own salt and key from the backup password, independent of the profile
     * password. The payload holds profile_name and vault, and the marker fields sit outside the
     * encryption.
     */
    public JSONObject exportBackup(String pass)throws Exception{if(pass.length()<12)throw new Exception("Legalább 12 karakteres mentési jelszó szükséges.");byte[] s=Crypto.random(16),k=Crypto.derive(pass,s);try{JSONObject b=encryptEnvelope(obj("profile_name",profileName,"vault",vault),k,s);put(b,"magic","ETP_BACKUP");put(b,"format",1);put(b,"created_at",now());return b;}finally{Arrays.fill(k,(byte)0);}}
    /**
     * Static and leaves the session untouched; it returns the decrypted {profile_name, vault}
     * object after checking the marker, format 1 and a 16-byte salt.
     */
    public static JSONObject importBackup(JSONObject b,String pass)throws Exception{if(!"ETP_BACKUP".equals(b.optString("magic"))||b.optInt("format")!=1)throw new Exception("Nem támogatott ETP mentési formátum.");byte[] s=unb64(b.getString("salt"));if(s.length!=16)throw new Exception("Sérült mentés");byte[] k=Crypto.derive(pass,s);try{JSONObject p=decryptEnvelope(b,k);validate(p.getJSONObject("vault"));return p;}finally{Arrays.fill(k,(byte)0);}}
    public static JSONArray list(JSONObject v,String n){JSONArray a=v.optJSONArray(n);return a==null?new JSONArray():a;}
    /**
     * Returns the first object whose id matches, skipping entries that are not objects, or null
     * when none does.
     */
    public static JSONObject find(JSONArray a,String id){for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null&&id.equals(o.optString("id")))return o;}return null;}
    /**
     * A matching id is replaced at the same index, which keeps the order; otherwise the object is
     * appended.
     */
    public static void upsert(JSONArray a,JSONObject o)throws JSONException{for(int i=0;i<a.length();i++)if(a.getJSONObject(i).optString("id").equals(o.optString("id"))){a.put(i,o);return;}a.put(o);}
    /**
     * Walks from the end so a removal never shifts entries still to be visited, and removes every
     * match.
     */
    public static void remove(JSONArray a,String id){for(int i=a.length()-1;i>=0;i--)if(a.optJSONObject(i)!=null&&id.equals(a.optJSONObject(i).optString("id")))a.remove(i);}
    /**
     * Time strings must pass both the pattern and LocalTime.parse: "29:00" fits the pattern but
     * parse throws. Days must be 0 to 6 and start_date is required. An end_date that is empty or
     * the text "null" counts as open-ended; otherwise it may not be before start_date.
     */
    public static void validate(JSONObject v)throws Exception{if(v.optInt("schema",-1)!=2)throw new Exception("Csak a 2-es adatséma támogatott.");for(String l:LISTS){JSONArray a=v.optJSONArray(l);if(a==null)throw new Exception("Hiányzó adatlista: "+l);Set<String>s=new HashSet<>();for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null||o.optString("id").isEmpty()||!s.add(o.getString("id")))throw new Exception("Hibás vagy ismétlődő azonosító: "+l);}}if(v.optJSONObject("prefs")==null)throw new Exception("Hiányzó beállítások");for(String part:new String[]{"schedules","routines"}){JSONArray a=list(v,part);for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);JSONArray times=o.optJSONArray("times"),days=o.optJSONArray("days");if(times==null||times.length()==0||days==null||days.length()==0)throw new Exception("Hiányos időzítés");Set<String>t=new HashSet<>();for(int j=0;j<times.length();j++){String s=times.getString(j);if(!s.matches("[0-2][0-9]:[0-5][0-9]")||!t.add(s))throw new Exception("Hibás/ismétlődő időpont: "+s);LocalTime.parse(s);}for(int j=0;j<days.length();j++)if(days.getInt(j)<0||days.getInt(j)>6)throw new Exception("Hibás hét napja");LocalDate st=LocalDate.parse(o.getString("start_date"));String e=o.optString("end_date","");if(!e.isEmpty()&&!e.equals("null")&&LocalDate.parse(e).isBefore(st))throw new Exception("Hibás dátumtartomány");}}}
}
