package app.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Banco local das viagens e recargas (tabela records, linhas gravadas por TripTracker.saveRecord). */
public final class RecordDatabase extends SQLiteOpenHelper {

    public RecordDatabase(Context ctx) {
        super(ctx, "records.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // end_ts NULL = sessão aberta; synced 0 = ainda não chegou ao servidor.
        db.execSQL("CREATE TABLE records (id TEXT PRIMARY KEY, type TEXT, start_ts INTEGER, end_ts INTEGER,"
                + " payload TEXT, synced INTEGER DEFAULT 0, updated_ts INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /** A sessão aberta do tipo (a mais recente), ou null. */
    public synchronized JSONObject loadOpenSession(String type) {
        List<JSONObject> l = load("type=? AND end_ts IS NULL", new String[]{type}, "1");
        return l.isEmpty() ? null : l.get(0);
    }

    /** Sessões fechadas que o servidor ainda não recebeu. */
    public synchronized List<JSONObject> loadUnsynced() {
        return load("synced=0 AND end_ts IS NOT NULL", null, null);
    }

    public synchronized void markSynced(String id) {
        ContentValues v = new ContentValues();
        v.put("synced", 1);
        getWritableDatabase().update("records", v, "id=?", new String[]{id});
    }

    private List<JSONObject> load(String where, String[] args, String limit) {
        List<JSONObject> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("records", new String[]{"payload"}, where, args,
                null, null, "start_ts DESC", limit)) {
            while (c.moveToNext()) {
                // Uma linha ilegível não impede as outras.
                try { out.add(new JSONObject(c.getString(0))); } catch (Throwable ignored) {}
            }
        }
        return out;
    }
}
