package com.fenvevia.monitor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONArray;

/** Leitura dos arquivos de log para o diagnóstico remoto (DiagnosticReporter). */
public final class LogFiles {
    /** O serviço que pediu o diagnóstico; DiagnosticReporter o lê como CloudMonitorService. */
    public final Context service;

    public LogFiles(Context service) {
        this.service = service;
    }

    /** As últimas {@code max} linhas do arquivo, na ordem do arquivo. */
    public static ArrayList<String> tailLines(File file, int max) throws IOException {
        // Only max lines are held at a time, so a large log is read without loading it whole.
        ArrayDeque<String> tail = new ArrayDeque<>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (tail.size() >= max) tail.removeFirst();
                if (max > 0) tail.addLast(line);
            }
        }
        return new ArrayList<>(tail);
    }

    /** Acrescenta as últimas {@code max} linhas que contêm {@code tag}; arquivo ausente não acrescenta nada. */
    public static void appendTaggedLines(JSONArray array, File file, String tag, int max) {
        // Callers run outside any try, so a missing or unreadable file only adds no lines.
        if (!file.isFile()) return;
        ArrayDeque<String> tagged = new ArrayDeque<>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.contains(tag)) continue;
                if (tagged.size() >= max) tagged.removeFirst();
                if (max > 0) tagged.addLast(line);
            }
        } catch (IOException ignored) {}
        for (String line : tagged) array.put(line);
    }

    /** Soma dos tamanhos dos arquivos sob {@code dir}; {@code depth} é o nível atual (0 na raiz). */
    public static long directorySize(File dir, int depth) {
        // Deep or looping trees (symlinks) stop counting past 16 levels.
        File[] files = depth > 16 ? null : dir.listFiles();
        if (files == null) return dir.isFile() ? dir.length() : 0;
        long total = 0;
        for (File f : files) total += f.isDirectory() ? directorySize(f, depth + 1) : f.length();
        return total;
    }
}
