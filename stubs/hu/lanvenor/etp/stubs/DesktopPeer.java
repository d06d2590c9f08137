/*
 * Stand-in for the desktop E.T.P. program (Windows): a small peer that connects to the phone's sync
 * port and speaks protocol 2 as the phone expects it. It answers the plain hello with its own P-256
 * key, desktop_name and computer_name, agrees an ECDH secret and derives the session key (HMAC-SHA256
 * extract over the phone's salt, one expand block over "ETP_USB_V2|" + session), asks for the
 * snapshot, commits the snapshot's lists with the records of a JSON file merged in (records with the
 * same id replace the phone's), and reads the phone's saved answer or error. It prints what it
 * received and what it committed.
 *
 * With a phone: adb forward tcp:5577 localabstract:hu.lanvenor.etp.usb.v2, then
 * java -cp ... hu.lanvenor.etp.stubs.DesktopPeer 5577 records.json
 */
package hu.lanvenor.etp.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DesktopPeer {
    private final int port;
    private final JSONObject records;
    private DataInputStream in;
    private DataOutputStream out;
    private byte[] key, salt;
    private String session;
    private int sequence;

    public DesktopPeer(int port, JSONObject records) { this.port = port; this.records = records; }

    public static void main(String[] args) throws Exception {
        new DesktopPeer(Integer.parseInt(args[0]), new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8))).run();
    }

    /** Runs one sync and returns the phone's last message: the refusal, the error or the saved answer. */
    public JSONObject run() throws Exception {
        try (Socket socket = connect()) {
            socket.setSoTimeout(150_000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            JSONObject hello = receive();
            System.out.println("Asztali E.T.P. kapta: " + hello);
            session = hello.getString("session");
            salt = Base64.getDecoder().decode(hello.getString("salt"));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            send(new JSONObject().put("protocol", 2).put("session", session)
                    .put("public_key", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()))
                    .put("desktop_name", "Asztali profil").put("computer_name", "ASZTALI-GEP"));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(pair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(hello.getString("public_key")))), true);
            key = derive(agreement.generateSecret());
            JSONObject answer = receive();
            System.out.println("Asztali E.T.P. kapta: " + answer);
            if (!answer.optBoolean("accepted")) return answer;
            sendEncrypted(new JSONObject().put("op", "snapshot").put("desktop_name", "Asztali profil"));
            JSONObject snapshot = receiveEncrypted();
            System.out.println("Asztali E.T.P. kapta: " + snapshot);
            if (!snapshot.has("data")) return snapshot;
            JSONObject data = snapshot.getJSONObject("data");
            for (Iterator<String> lists = records.keys(); lists.hasNext(); ) {
                String list = lists.next();
                JSONArray target = data.getJSONArray(list), incoming = records.getJSONArray(list);
                for (int i = 0; i < incoming.length(); i++) upsert(target, incoming.getJSONObject(i));
            }
            JSONObject commit = new JSONObject().put("op", "commit").put("token", snapshot.getString("token")).put("data", data);
            System.out.println("Asztali E.T.P. küldte: " + commit);
            sendEncrypted(commit);
            JSONObject result = receiveEncrypted();
            System.out.println("Asztali E.T.P. kapta: " + result);
            return result;
        }
    }

    // The phone's server may not be listening yet; tries for at most ten seconds.
    private Socket connect() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try { return new Socket(InetAddress.getLoopbackAddress(), port); }
            catch (IOException e) { if (attempt >= 100) throw e; Thread.sleep(100); }
        }
    }

    private static void upsert(JSONArray list, JSONObject record) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString("id").equals(record.optString("id"))) { list.put(i, record); return; }
        list.put(record);
    }

    private byte[] derive(byte[] shared) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(shared);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        byte[] info = ("ETP_USB_V2|" + session).getBytes(StandardCharsets.UTF_8);
        byte[] input = Arrays.copyOf(info, info.length + 1);
        input[info.length] = 1;
        return mac.doFinal(input);
    }

    private void send(JSONObject message) throws IOException {
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private JSONObject receive() throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private void sendEncrypted(JSONObject message) throws Exception {
        message.put("session", session).put("seq", ++sequence).put("direction", "desktop");
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        Base64.Encoder b64 = Base64.getEncoder();
        send(new JSONObject().put("salt", b64.encodeToString(salt)).put("nonce", b64.encodeToString(nonce))
                .put("ct", b64.encodeToString(cipher.doFinal(message.toString().getBytes(StandardCharsets.UTF_8)))));
    }

    // Only this session's mobile message answering the last desktop message is accepted.
    private JSONObject receiveEncrypted() throws Exception {
        JSONObject envelope = receive();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.getDecoder().decode(envelope.getString("nonce"))));
        JSONObject message = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(envelope.getString("ct"))), StandardCharsets.UTF_8));
        if (!session.equals(message.optString("session")) || message.optInt("seq") != sequence || !"mobile".equals(message.optString("direction")))
            throw new IOException("Érvénytelen telefonos üzenet: " + message);
        return message;
    }
}
