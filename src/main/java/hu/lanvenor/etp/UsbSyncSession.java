/*
 * Runs one phone-side USB sync of the open profile with a desktop client over an abstract local
 * socket reached through adb. start opens the socket and a waiting dialog, then run on a worker
 * thread does a plaintext hello, ECDH key agreement, user consent, an encrypted snapshot exchange
 * and an encrypted commit. Encrypted messages share the session id, the derived key and a sequence
 * counter, and every vault read or write is done on the UI thread under the Reminders class lock.
 * close is idempotent and ends the session from Cancel, the five-minute timeout, or the end of
 * run.
 */
package hu.lanvenor.etp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsbSyncSession implements AutoCloseable {
  /**
   * Frame size cap of 32 MiB, applied to outgoing bodies in send and to incoming length prefixes
   * in receive.
   */
  private static final int LIMIT = 32 * 1024 * 1024;
  private final Activity activity;
  private final VaultStore store;
  private final Runnable finished;
  private final byte[] salt = Crypto.random(16);
  private final String session = UUID.randomUUID().toString();
  private LocalServerSocket server;
  private LocalSocket socket;
  private AlertDialog dialog;
  private byte[] key;
  private int sequence;
  private String token;
  private String snapshot;
  private String profileId;
  private String desktopName;
  /**
   * Volatile because close sets it from the UI thread while check reads it on the worker thread.
   */
  private volatile boolean closed;

  UsbSyncSession(Activity activity, VaultStore store, Runnable finished) {
    this.activity = activity;
    this.store = store;
    this.finished = finished;
  }

  /**
   * Passing a null receiver returns the last sticky USB_STATE broadcast without registering
   * anything. Ready means a connected, configured USB link with adb on, and wireless debugging off
   * (setting absent counts as off).
   */
  static boolean usbReady(Context context) {
    Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    return intent != null && intent.getBooleanExtra("connected", false)
        && intent.getBooleanExtra("configured", false)
        && intent.getBooleanExtra("adb", false)
        && Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled", 0) == 0;
  }

  /**
   * Must be called on the UI thread because it shows a dialog. The session closes itself after
   * five minutes even if run is still waiting in accept or on the desktop.
   */
  void start() throws Exception {
    if (store.vault == null) throw new Exception(
        "Előbb nyisd meg a szinkronizálandó profilt.");
    if (!usbReady(activity)) throw new Exception(
        "USB-adatkábel és engedélyezett USB-hibakeresés szükséges. A vezeték nélküli hibakeresést kapcsold ki.");
    server = new LocalServerSocket("hu.lanvenor.etp.usb.v2");
    dialog = new AlertDialog.Builder(activity)
        .setTitle("Várakozás a számítógépre")
        .setMessage("Profil: " + store.profileName
            + "\n\nA számítógépes E.T.P.-ben kattints a Kapcsolódás a telefonhoz gombra. "
            + "A telefonon megjelenő kérésnél válaszd az Elfogadom lehetőséget.\n"
            + "Kódot nem kell beírni. Tartsd nyitva ezt a képernyőt.")
        .setNegativeButton("Mégse", (d, which) -> close())
        .setCancelable(false)
        .create();
    dialog.show();
    new Handler(Looper.getMainLooper()).postDelayed(this::close, 5 * 60_000L);
    new Thread(this::run, "ETP-USB").start();
  }

  /**
   * Called before and after each blocking step, so pulling the cable or closing the session aborts
   * run at the next step.
   */
  private void check() throws Exception {
    if (closed || !usbReady(activity)) throw new Exception(
        "Az USB-kapcsolat megszakadt vagy a munkamenet lezárult.");
  }

  /**
   * Runs work on the UI thread and blocks the worker for at most 15 seconds. It rechecks the
   * session and that the vault is still open inside the task, because either can change while the
   * task is queued.
   */
  private <T> T ui(Callable<T> work) throws Exception {
    FutureTask<T> task = new FutureTask<>(() -> {
      check();
      if (store.vault == null) throw new Exception("A profil zárolódott.");
      return work.call();
    });
    activity.runOnUiThread(task);
    return task.get(15, TimeUnit.SECONDS);
  }

  private boolean consent(String title, String message) throws Exception {
    return consent(title, message, "Jóváhagyom");
  }

  /**
   * Shows a modal question and blocks the worker. It yields false when the session is closed, the
   * activity is finishing, the user cancels, or no answer comes within 120 seconds.
   */
  private boolean consent(String title, String message, String okLabel)
      throws Exception {
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    activity.runOnUiThread(() -> {
      if (closed || activity.isFinishing()) {
        result.complete(false);
        return;
      }
      AlertDialog dialog = new AlertDialog.Builder(activity)
          .setTitle(title)
          .setMessage(message)
          .setPositiveButton(okLabel, (d, which) -> result.complete(true))
          .setNegativeButton("Mégse", (d, which) -> result.complete(false))
          .setOnCancelListener(d -> result.complete(false))
          .create();
      dialog.show();
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        if (!result.isDone()) {
          result.complete(false);
          dialog.dismiss();
        }
      }, 120_000L);
    });
    // The 125-second wait is longer than the 120-second auto-decline, so the dialog normally
    // completes the future before this get times out.
    return result.get(125, TimeUnit.SECONDS);
  }

  private void run() {
    boolean success = false;
    String error = null;
    try {
      socket = server.accept();
      // Later reads time out after 150 seconds, which leaves room for the 120-second consent
      // dialogs between desktop messages.
      socket.setSoTimeout(150_000);
      check();
      Credentials credentials = socket.getPeerCredentials();
      int uid = credentials.getUid();
      // Only connections from the root or shell uid are accepted, which is the uid adb forwarding
      // uses. An app on the phone connecting to the same socket name is refused.
      if (uid != Process.ROOT_UID && uid != Process.SHELL_UID) {
        throw new Exception(
            "Csak az engedélyezett USB-kapcsolat használható.");
      }

      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      KeyPair pair = generator.generateKeyPair();
      // The hello is plaintext. The salt and session id it carries feed deriveSessionKey, and the
      // desktop must echo the session id back.
      send(VaultStore.obj(
          "magic", "ETP_USB",
          "protocol", 2,
          "session", session,
          "salt", VaultStore.b64(salt),
          "public_key",
          VaultStore.b64(pair.getPublic().getEncoded())));
      JSONObject peerHello = receive();
      if (peerHello.optInt("protocol") != 2
          || !session.equals(peerHello.optString("session"))) {
        throw new Exception(
            "Nem kompatibilis asztali E.T.P. Windows 1.8.0 vagy újabb szükséges.");
      }
      desktopName = peerHello.getString("desktop_name");
      String computerName = peerHello.getString("computer_name");
      if (desktopName.length() > 200 || computerName.length() > 200) {
        throw new Exception("Érvénytelen kapcsolódási név.");
      }

      KeyFactory factory = KeyFactory.getInstance("EC");
      ECPublicKey peerKey = (ECPublicKey) factory.generatePublic(
          new X509EncodedKeySpec(VaultStore.unb64(
              peerHello.getString("public_key"))));
      ECParameterSpec params = ((ECPublicKey) pair.getPublic()).getParams();
      // The peer key must be on the same curve with the same order and generator as our secp256r1
      // key. A key from another curve makes the session fail here rather than in the key
      // agreement.
      if (!params.getCurve().equals(peerKey.getParams().getCurve())
          || !params.getOrder().equals(peerKey.getParams().getOrder())
          || !params.getGenerator().equals(peerKey.getParams().getGenerator())) {
        throw new Exception("Érvénytelen USB-kulcs.");
      }
      KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
      agreement.init(pair.getPrivate());
      agreement.doPhase(peerKey, true);
      byte[] shared = agreement.generateSecret();
      key = deriveSessionKey(shared, salt, session);
      // The raw ECDH secret is wiped once the session key is derived; only key is kept.
      Arrays.fill(shared, (byte) 0);

      boolean accepted = consent("USB-kapcsolódási kérés",
          "A csatlakozó számítógép neve: " + computerName
              + "\nSzámítógépes profil: " + desktopName
              + "\nTelefonos profil: " + store.profileName
              + "\n\nTe indítottad a kapcsolódást, és ugyanannak a személynek "
              + "az adatait szeretnéd egyeztetni?", "Elfogadom");
      check();
      // The accept or decline answer goes out in plaintext so the desktop learns the outcome even
      // when no encrypted exchange follows.
      send(VaultStore.obj("accepted", accepted, "session", session));
      if (!accepted) throw new Exception(
          "A kapcsolódást elutasítottad. Nem történt adatátvitel.");

      // The first encrypted desktop message must carry seq 1 and the op snapshot. Its desktop_name
      // must match the hello, so the profile cannot be switched mid-session.
      JSONObject request = receiveEncrypted();
      if (!"snapshot".equals(request.optString("op"))
          || !desktopName.equals(request.optString("desktop_name"))) {
        throw new Exception(
            "Hibás kapcsolódási sorrend vagy megváltozott profil.");
      }
      // Pending reminder responses are applied first so the snapshot includes them. The snapshot
      // string and a fresh token are kept to detect later local changes and to bind the commit to
      // this snapshot.
      JSONObject snapshotMessage = ui(() -> {
        synchronized (Reminders.class) {
          Reminders.applyResponses(activity, store);
          profileId = store.profileId;
          JSONObject data = shared(store.vault);
          snapshot = data.toString();
          token = UUID.randomUUID().toString();
          return VaultStore.obj("profile_id", profileId,
              "profile_name", store.profileName,
              "token", token,
              "data", data);
        }
      });
      sendEncrypted(snapshotMessage);

      // The commit must echo the token from the snapshot message, and receiveEncrypted requires it
      // to arrive with seq 2.
      JSONObject commit = receiveEncrypted();
      if (!"commit".equals(commit.optString("op"))
          || !token.equals(commit.optString("token"))) {
        throw new Exception("Érvénytelen mentési kérés.");
      }
      JSONObject incoming = commit.getJSONObject("data");
      validateShared(incoming);
      StringBuilder summary = new StringBuilder()
          .append("Számítógépes profil: ").append(desktopName)
          .append("\nTelefonos profil: ").append(store.profileName)
          .append("\n\n");
      String[] labels = {
          "Gyógyszerek", "Időzítések", "Gyógyszernapló", "Mérések",
          "Eseti bevételek", "Rutinok / időzítők", "Rutinnapló"};
      // labels[i] is paired with VaultStore.LISTS[i] by position, so the count lines are only
      // right while both keep the same order.
      for (int i = 0; i < labels.length; i++) {
        summary.append(labels[i]).append(": ")
            .append(incoming.getJSONArray(VaultStore.LISTS[i]).length())
            .append('\n');
      }
      boolean confirmed = consent("Szinkronizált adatok mentése",
          summary.append("\nAz asztali gépen áttekintett adatokat mentjük. "
              + "A készülék saját hangjai és beállításai megmaradnak.").toString());
      if (!confirmed) throw new Exception("A mentés nem lett jóváhagyva.");

      ui(() -> {
        synchronized (Reminders.class) {
          check();
          Reminders.applyResponses(activity, store);
          // The vault is compared with the snapshot sent earlier. Any phone-side edit during the
          // desktop review rejects the commit instead of overwriting that edit.
          if (!profileId.equals(store.profileId)
              || !snapshot.equals(shared(store.vault).toString())) {
            throw new Exception(
                "A telefonos adatok közben módosultak. Indíts új szinkronizálást.");
          }
          JSONObject previous = store.vault;
          // The replacement starts as a deep copy of the current vault, so keys outside LISTS and
          // deleted_records (such as prefs) carry over unchanged.
          JSONObject replacement = new JSONObject(previous.toString());
          for (String list : VaultStore.LISTS) {
            JSONArray next = new JSONArray(incoming.getJSONArray(list).toString());
            for (int i = 0; i < next.length(); i++) {
              JSONObject record = next.getJSONObject(i);
              JSONObject old = VaultStore.find(VaultStore.list(previous, list),
                  record.getString("id"));
              // sound_choice is device-local. Any value from the desktop is dropped, and the
              // phone's old value is restored for the record with the same id, so new records have
              // none.
              record.remove("sound_choice");
              if (old != null && old.has("sound_choice")) {
                record.put("sound_choice", old.get("sound_choice"));
              }
            }
            replacement.put(list, next);
          }
          replacement.put("deleted_records",
              incoming.getJSONArray("deleted_records"));
          VaultStore.validate(replacement);
          File profile = new File(store.folder(), profileId + ".json");
          File rollback = new File(activity.getFilesDir(),
              "usb-rollback-" + profileId + ".json");
          // A copy of the profile file as it is before saving is written first, giving a rollback
          // file next to the app data.
          VaultStore.atomic(rollback, VaultStore.read(profile));
          try {
            store.vault = replacement;
            store.save();
          } catch (Exception first) {
            store.vault = previous;
            throw first;
          }
          Reminders.sync(activity, store);
          return true;
        }
      });
      sendEncrypted(VaultStore.obj("saved", true));
      success = true;
    } catch (Exception exception) {
      error = exception.getMessage();
      // Security exceptions and exceptions without a message get a generic text instead.
      if (error == null || exception instanceof GeneralSecurityException) {
        error = "A szinkronizálás nem fejeződött be. Ellenőrizd a kábelt és "
            + "a telefonon a kapcsolódás elfogadását, majd indíts új kapcsolatot.";
      }
      try {
        // An encrypted error is sent only after at least one valid encrypted desktop message, so
        // the desktop already holds the same key and sequence.
        if (key != null && sequence > 0) {
          sendEncrypted(VaultStore.obj("error", error));
        }
      } catch (Exception ignored) {}
    } finally {
      // Read before close sets closed: a session ended by Cancel or the timeout shows no result
      // dialog, while a failure inside run does.
      boolean reportError = !closed;
      close();
      final String message = success
          ? "A telefon mentette a szinkronizált adatokat. "
              + "Ellenőrizd a számítógépen is a befejezést."
          : error;
      activity.runOnUiThread(() -> {
        if (reportError && !activity.isFinishing()) {
          new AlertDialog.Builder(activity)
              .setTitle("USB-szinkronizálás")
              .setMessage(message)
              .setPositiveButton("Rendben", null)
              .show();
        }
      });
    }
  }

  /**
   * HKDF with HMAC-SHA256: extract with the salt as the key, then one expand block with info
   * "ETP_USB_V2|" plus the session id and a trailing counter byte 1. Output is 32 bytes, and
   * binding to the session id gives each session its own key.
   */
  static byte[] deriveSessionKey(byte[] shared, byte[] salt, String session)
      throws Exception {
    Mac extract = Mac.getInstance("HmacSHA256");
    extract.init(new SecretKeySpec(salt, "HmacSHA256"));
    byte[] prk = extract.doFinal(shared);
    try {
      Mac expand = Mac.getInstance("HmacSHA256");
      expand.init(new SecretKeySpec(prk, "HmacSHA256"));
      byte[] info = ("ETP_USB_V2|" + session).getBytes(
          StandardCharsets.UTF_8);
      byte[] input = Arrays.copyOf(info, info.length + 1);
      input[input.length - 1] = 1;
      return expand.doFinal(input);
    } finally {
      Arrays.fill(prk, (byte) 0);
    }
  }

  /**
   * Builds the data shared with the desktop: deep copies of every list in LISTS with sound_choice
   * removed, plus deleted_records. The vault passed in is not modified.
   */
  static JSONObject shared(JSONObject vault) throws Exception {
    JSONObject out = new JSONObject();
    for (String list : VaultStore.LISTS) {
      JSONArray records = new JSONArray(VaultStore.list(vault, list).toString());
      for (int i = 0; i < records.length(); i++) {
        records.getJSONObject(i).remove("sound_choice");
      }
      out.put(list, records);
    }
    out.put("deleted_records", new JSONArray(
        VaultStore.list(vault, "deleted_records").toString()));
    return out;
  }

  /**
   * Wraps the data in a container with schema 2 and empty prefs so the full vault validator can
   * check it. It then requires every list and deleted_records to be present as arrays;
   * getJSONArray throws otherwise.
   */
  static void validateShared(JSONObject data) throws Exception {
    JSONObject container = new JSONObject(data.toString());
    container.put("schema", 2);
    container.put("prefs", new JSONObject());
    VaultStore.validate(container);
    for (String list : VaultStore.LISTS) {
      if (!(data.get(list) instanceof JSONArray)) throw new Exception(
          "Hiányos szinkronadat.");
    }
    data.getJSONArray("deleted_records");
  }

  /**
   * Each frame is a 4-byte big-endian length followed by the UTF-8 JSON body.
   */
  private void send(JSONObject message) throws Exception {
    byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
    if (body.length > LIMIT) throw new IOException("Túl nagy szinkroncsomag.");
    DataOutputStream output = new DataOutputStream(socket.getOutputStream());
    output.writeInt(body.length);
    output.write(body);
    output.flush();
  }

  private JSONObject receive() throws Exception {
    check();
    DataInputStream input = new DataInputStream(socket.getInputStream());
    int length = input.readInt();
    // A zero, negative or over-limit length is rejected before the buffer is allocated.
    if (length <= 0 || length > LIMIT) throw new IOException("Hibás csomagméret.");
    byte[] body = new byte[length];
    input.readFully(body);
    check();
    return new JSONObject(new String(body, StandardCharsets.UTF_8));
  }

  private JSONObject receiveEncrypted() throws Exception {
    JSONObject envelope = VaultStore.decryptEnvelope(receive(), key);
    // The envelope must carry this session id, the direction desktop and seq exactly one above the
    // last one accepted. Replayed, reordered or reflected messages are refused, and the counter
    // only advances on success.
    if (!session.equals(envelope.optString("session"))
        || envelope.optInt("seq") != sequence + 1
        || !"desktop".equals(envelope.optString("direction"))) {
      throw new Exception("Érvénytelen kapcsolati üzenet.");
    }
    sequence++;
    return envelope;
  }

  /**
   * This adds session, seq and direction to the caller's object. Replies reuse the seq of the last
   * desktop message, so desktop n is answered by mobile n.
   */
  private void sendEncrypted(JSONObject message) throws Exception {
    message.put("session", session);
    message.put("seq", sequence);
    message.put("direction", "mobile");
    send(VaultStore.encryptEnvelope(message, key, salt));
  }

  @Override public synchronized void close() {
    // The socket is closed on every call: run may accept it after Cancel or the timeout has
    // closed the session.
    try { if (socket != null) socket.close(); } catch (Exception ignored) {}
    if (closed) return;
    closed = true;
    try { if (server != null) server.close(); } catch (Exception ignored) {}
    // The waiting dialog is dismissed and the finished callback runs on the UI thread. They run at
    // most once because of the closed flag above.
    activity.runOnUiThread(() -> {
      if (dialog != null) dialog.dismiss();
      finished.run();
    });
  }
}
