package com.fenvevia.monitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

import R.AppLog;
import R.LinkActivityTask;

/**
 * Pareamento com a nuvem: mostra um código do servidor e o seu QR, que o app do celular do dono
 * lê ou digita; pergunta ao servidor até o código ser reivindicado e guarda VehicleID/VehicleSecret.
 */
public class LinkActivity extends Activity {
    static final String TAG = "LinkActivity";
    public static final long POLL_MS = 2000;
    static final int QR_SIZE = 360;
    static final String EXPIRED = "O código expirou. Toque em \"Novo código\".";

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LinkActivityTask pollTask = new LinkActivityTask(this, 2);
    public TextView codeText, statusText;
    public ImageView qrImage;
    public Button newCodeButton;
    /** Written by the network threads before they post a LinkActivityTask. */
    public volatile String code, status = "", vehicleId, vehicleSecret;
    /** When the code expires, on SystemClock.elapsedRealtime(). */
    public volatile long expiresAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(ControlsActivity.BACKGROUND_COLOR);
        root.setPadding(32, 32, 32, 32);
        TextView title = text(root, "\uD83D\uDD17 Vincular veículo", 22, ControlsActivity.TEXT_COLOR);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        codeText = text(root, "", 40, ControlsActivity.BLUE_COLOR);
        codeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeText.setLetterSpacing(0.3f);
        qrImage = new ImageView(this);
        qrImage.setBackgroundColor(ControlsActivity.CARD_COLOR);
        root.addView(qrImage, new LinearLayout.LayoutParams(QR_SIZE, QR_SIZE));
        statusText = text(root, "", 16, ControlsActivity.MUTED_TEXT_COLOR);
        newCodeButton = new Button(this);
        newCodeButton.setText("\u21BB Novo código");
        newCodeButton.setAllCaps(false);
        newCodeButton.setTextColor(ControlsActivity.TEXT_COLOR);
        newCodeButton.setBackground(ControlsActivity.createRoundedBackground(ControlsActivity.CARD_COLOR,
                ControlsActivity.BORDER_COLOR, 20, 2));
        newCodeButton.setOnClickListener(v -> regenerateCode(this));
        root.addView(newCodeButton);
        setContentView(root);
        handler.post(new LinkActivityTask(this, 3));
    }

    TextView text(LinearLayout parent, String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 16, 0, 16);
        parent.addView(t);
        return t;
    }

    @Override
    protected void onDestroy() {
        // A pairing already handed over still lands (onPaired); only the polling ends.
        handler.removeCallbacks(pollTask);
        super.onDestroy();
    }

    /** The first code on opening. */
    public static void requestFirstCode(LinkActivity a) {
        regenerateCode(a);
    }

    /** Asks the server for a new code (it replaces the shown one) off the main thread. */
    public static void regenerateCode(LinkActivity a) {
        a.handler.removeCallbacks(a.pollTask);
        String old = a.code;
        a.code = null;
        a.status = "Obtendo código…";
        renderQr(a);
        a.newCodeButton.setEnabled(false);
        new Thread(() -> {
            try {
                JSONObject r = CloudMonitorService.request(a, "POST", "/api/pair/code", new JSONObject().put("replaces", old), null);
                a.expiresAt = SystemClock.elapsedRealtime() + r.getLong("expiresIn") * 1000;
                a.code = r.getString("code");
                a.status = waiting(a);
                a.handler.postDelayed(a.pollTask, POLL_MS);
            } catch (Exception e) {
                a.status = "Falha ao obter o código: " + e.getMessage();
            }
            a.handler.post(new LinkActivityTask(a, 1));
        }, TAG).start();
    }

    static String waiting(LinkActivity a) {
        long s = Math.max(0, a.expiresAt - SystemClock.elapsedRealtime()) / 1000;
        return String.format("Leia o QR ou digite o código no app do celular · expira em %d:%02d", s / 60, s % 60);
    }

    /** Shows the code, its QR (drawn again only when the code changed) and the status line. */
    public static void renderQr(LinkActivity a) {
        String c = a.code;
        a.codeText.setText(c == null ? "– – –" : c);
        a.statusText.setText(a.status);
        a.newCodeButton.setEnabled(true);
        if (c == null) {
            a.qrImage.setImageDrawable(null);
        } else if (!c.equals(a.qrImage.getTag())) {
            try {
                BitMatrix m = new QRCodeWriter().encode(c, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, Map.of(EncodeHintType.MARGIN, 2));
                int w = m.getWidth(), h = m.getHeight();
                int[] px = new int[w * h];
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                a.qrImage.setImageBitmap(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
            } catch (Exception e) {
                a.statusText.setText("Falha ao desenhar o QR: " + e.getMessage());
            }
        }
        a.qrImage.setTag(c);
    }

    /** Asks the server whether the code was claimed; posts itself again until it was or the code expired. */
    public static void pollPairing(LinkActivity a) {
        String c = a.code;
        if (a.isDestroyed() || c == null) return;
        if (SystemClock.elapsedRealtime() >= a.expiresAt) {
            a.code = null;
            a.status = EXPIRED;
            renderQr(a);
            return;
        }
        new Thread(() -> {
            String s;
            try {
                JSONObject r = CloudMonitorService.request(a, "POST", "/api/pair/status", new JSONObject().put("code", c), null);
                s = r.optString("status");
                if ("paired".equals(s)) {
                    a.vehicleId = r.getString("vehicleId");
                    a.vehicleSecret = r.getString("vehicleSecret");
                }
            } catch (IOException e) {
                s = "offline";
            } catch (Exception e) {
                s = String.valueOf(e.getMessage());
            }
            // A new code replaced this one meanwhile: its own polling goes on.
            if (!c.equals(a.code)) return;
            switch (s) {
                case "paired": a.handler.post(new LinkActivityTask(a, 4)); return;
                case "waiting": a.status = waiting(a); break;
                case "offline": a.status = "Sem conexão com o servidor; tentando de novo…"; break;
                case "expired": a.code = null; a.status = EXPIRED; break;
                case "unknown": a.code = null; a.status = "O servidor não reconhece o código. Toque em \"Novo código\"."; break;
                default: a.code = null; a.status = "Resposta inesperada do servidor: " + s;
            }
            if (a.code != null) a.handler.postDelayed(a.pollTask, POLL_MS);
            a.handler.post(new LinkActivityTask(a, 1));
        }, TAG).start();
    }

    /** Stores the credentials the server handed over, says so, starts the cloud monitor and closes. */
    public void onPaired() {
        // LinkActivityTask sends any other kind here too: nothing to store then.
        if (vehicleId == null) return;
        handler.removeCallbacks(pollTask);
        getSharedPreferences(CloudMonitorService.PREFS, MODE_PRIVATE).edit()
                .putString("VehicleID", vehicleId).putString("VehicleSecret", vehicleSecret).commit();
        AppLog.log("Veículo vinculado: " + vehicleId);
        statusText.setText("✅ Veículo vinculado: " + vehicleId);
        Toast.makeText(this, "Veículo vinculado: " + vehicleId, Toast.LENGTH_LONG).show();
        startForegroundService(new Intent(this, CloudMonitorService.class));
        finish();
    }
}
