/*
 * Serves the app's offline GIS requests from SQLite files on the device: a status summary, parcel
 * lookup by cadastre or unique number, saved registry permit and project snapshots for one
 * cadastre, registry markers inside a map box, and compact render cells per map layer. Each
 * handler opens the main or render database in try-with-resources and builds a JSONObject. It
 * passes the result to resolveJson with an HTTP-style code: 200 on success, 404 when not found,
 * 409 for a package without the needed table, 422 for bad input. Cadastre numbers become a lookup
 * key "dddd/dddd:n", with leading zeros dropped after the colon, the same way in searchCadastre
 * and registryRecords.
 */
package lt.ag.miskogis;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline GIS API plugin for Android.
 *
 * Parcel, forest, road and registry data is read from the installed SQLite
 * packages; compact render cells are read from the render cache.
 */
@CapacitorPlugin(
        name = "GisLocalApi",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = {
                                "android.permission.ACCESS_COARSE_LOCATION",
                                "android.permission.ACCESS_FINE_LOCATION"
                        }
                ),
                @Permission(
                        alias = "bluetooth",
                        strings = { "android.permission.BLUETOOTH_CONNECT" }
                )
        }
)
public class GisLocalApiPlugin extends Plugin {
    // Cell size of the render grid, in degrees, returned to the caller as grid_cell_deg so it can
    // place the cell keys it receives.
    private static final double RENDER_GRID_DEG = 0.02d;


    // Builds the full readiness report. Table counts and metadata are read only when the main
    // database file exists. Otherwise every count is 0 and every full_lt_ready flag is false, and
    // the updated_at keys are left out entirely.
    private void status(PluginCall call) throws Exception {
        File main = mainDbFile();
        File render = renderDbFile();
        boolean ready = main.isFile();
        JSONObject payload = new JSONObject();
        payload.put("ready", ready);

        if (ready) {
            // The main database is opened only in the ready branch, so a missing file never
            // reaches openMain here.
            try (SQLiteDatabase db = openMain()) {
                payload.put("parcels", estimatedCount(db, "gis_parcels"));
                payload.put("forests", estimatedCount(db, "gis_forests"));
                payload.put("roads", estimatedCount(db, "gis_roads"));
                payload.put("forest_details", estimatedCount(db, "gis_forest_details"));
                payload.put("natura_areas", exactCount(db, "gis_natura_areas"));
                payload.put("habitats", currentHabitatCount(db));
                // Metadata flags count as set only when stored exactly as "1". A missing entry
                // falls back to "0" and reads as false.
                payload.put("cadastre_full_lt_ready", mainMeta(db, "cadastre.full_lt_ready", "0").equals("1"));
                payload.put("forest_full_lt_ready", mainMeta(db, "forest.full_lt_ready", "0").equals("1"));
                payload.put("road_full_lt_ready", mainMeta(db, "road.full_lt_ready", "0").equals("1"));
                payload.put("cadastre_updated_at", mainMeta(db, "cadastre.updated_at", null));
                payload.put("forest_updated_at", mainMeta(db, "forest.updated_at", null));
                payload.put("road_updated_at", mainMeta(db, "road.updated_at", null));
                // Snapshot tables may be absent from an installed package, so their counts fall
                // back to 0 instead of querying a missing table.
                payload.put("permit_snapshots", hasTable(db, "gis_permit_snapshots") ? exactCount(db, "gis_permit_snapshots") : 0L);
                payload.put("project_snapshots", hasTable(db, "gis_project_snapshots") ? exactCount(db, "gis_project_snapshots") : 0L);
            }
        } else {
            for (String key : new String[] {"parcels", "forests", "roads", "forest_details", "natura_areas", "habitats", "permit_snapshots", "project_snapshots"}) payload.put(key, 0);
            payload.put("cadastre_full_lt_ready", false);
            payload.put("forest_full_lt_ready", false);
            payload.put("road_full_lt_ready", false);
        }

        // Free space is measured on the volume that holds the GIS directory, whether or not any
        // data is installed.
        payload.put("storage_free_bytes", gisDir().getUsableSpace());
        payload.put("render_cache", renderStatus(render));
        JSONObject dataPackage = new JSONObject();
        // A stored data_version wins. Without one, the label depends only on whether the main
        // database file exists.
        String version = prefs().getString("data_version", ready ? "vietinė bazė" : "neįdiegtas");
        dataPackage.put("version", version);
        JSONObject files = new JSONObject();
        // Every file entry is checked against the same version string, so all files are reported
        // under one package version.
        files.put("database.sqlite", installedFileState("database.sqlite", main, version));
        files.put("render-cache.sqlite", installedFileState("render-cache.sqlite", render, version));
        files.put("basemap.lt.mbtiles", installedFileState("basemap.lt.mbtiles", basemapFile(), version));
        files.put("hydrography.sqlite", installedFileState("hydrography.sqlite", hydrographyFile(), version));
        files.put("state-forests.sqlite", installedFileState("state-forests.sqlite", stateForestsFile(), version));
        files.put("habitats.sqlite", installedFileState("habitats.sqlite", habitatsFile(), version));
        files.put("forest-groups.sqlite", installedFileState("forest-groups.sqlite", forestGroupsFile(), version));
        dataPackage.put("files", files);
        // Size in megabytes is bytes divided by 1048576. For example, a 52428800-byte basemap
        // reports 50.0, and a missing file reports 0.0.
        dataPackage.put("basemap", new JSONObject()
                .put("ready", basemapFile().isFile())
                .put("size_mb", basemapFile().length() / (double) (1024 * 1024)));
        payload.put("map_addons", new JSONObject());
        payload.put("data_package", dataPackage);
        resolveJson(call, 200, payload);
    }

    // Tries the cadastre key first and the 12-digit unique number second. It returns the first
    // parcel row found, wrapped as a one-feature GeoJSON collection.
    private void searchCadastre(PluginCall call, String raw) throws Exception {
        // All whitespace is removed, and backslashes, hyphens and dots all become slashes, so
        // "1234-5678:0012" becomes "1234/5678:0012".
        String compact = raw.trim().replaceAll("\\s+", "").replace('\\', '/').replace('-', '/').replace('.', '/');
        // The unique number keeps only the digits of the raw input, so "4400 1234 5678" gives
        // "440012345678".
        String unique = raw.replaceAll("\\D", "");
        // Both formats can match at once. "1234/5678:1234" also yields the 12 digits
        // "123456781234", and then the unique number is tried only if the cadastre key finds
        // nothing.
        boolean looksCadastre = compact.matches("^\\d{4}/\\d{4}:\\d{1,6}$");
        boolean looksUnique = unique.matches("^\\d{12}$");
        if (!looksCadastre && !looksUnique) {
            resolveJson(call, 422, message("Neteisingas kadastro arba unikalaus objekto numerio formatas."));
            return;
        }

        // Leading zeros after the colon are dropped through Integer.parseInt, so "1234/5678:0012"
        // is looked up as "1234/5678:12".
        String key = looksCadastre ? compact.substring(0, compact.lastIndexOf(':') + 1) + Integer.parseInt(compact.substring(compact.lastIndexOf(':') + 1)) : null;
        try (SQLiteDatabase db = openMain()) {
            Cursor row = null;
            String matchedBy = null;
            if (key != null) {
                // A cursor that finds a row is kept open as row and closed in the finally block
                // below. A cursor with no row is closed at once.
                Cursor result = db.rawQuery("SELECT * FROM gis_parcels WHERE cadastre_key=? LIMIT 1", new String[] {key});
                if (result.moveToFirst()) { row = result; matchedBy = "cadastre_number"; }
                else result.close();
            }
            // Runs only when the cadastre key was absent or matched nothing.
            if (row == null && looksUnique) {
                Cursor result = db.rawQuery("SELECT * FROM gis_parcels WHERE unique_number=? LIMIT 1", new String[] {unique});
                if (result.moveToFirst()) { row = result; matchedBy = "unique_number"; }
                else result.close();
            }
            try {
                if (row == null) {
                    // The message names the unique number whenever the input had 12 digits, even
                    // if the cadastre key was tried first.
                    resolveJson(call, 404, message(looksUnique ? "Sklypo pagal unikalų objekto numerį telefone įdiegtoje duomenų bazėje nerasta." : "Sklypo nėra telefone įdiegtoje duomenų bazėje."));
                    return;
                }
                JSONObject feature = parcelFeature(row);
                JSONObject collection = new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray().put(feature));
                // resolved_number and unique_number prefer the stored parcel properties and fall
                // back to the caller's normalised input.
                resolveJson(call, 200, new JSONObject()
                        .put("number", compact)
                        .put("resolved_number", feature.getJSONObject("properties").optString("KADASTRO_NR", compact))
                        .put("matched_by", matchedBy)
                        .put("unique_number", feature.getJSONObject("properties").optString("UNIKALUS_NR", unique))
                        .put("source", "android-offline")
                        .put("featureCollection", collection));
            } finally {
                if (row != null) row.close();
            }
        }
    }

    // Returns saved registry snapshots for one cadastre number. The permits flag chooses between
    // the permit and project tables and the name of the result array.
    private void registryRecords(PluginCall call, JSObject request, boolean permits) throws Exception {
        // Only literal spaces are removed here, and dots are not turned into slashes, so this
        // accepts a narrower set of inputs than searchCadastre.
        String raw = request.optString("number", "").trim().replace(" ", "").replace('\\', '/').replace('-', '/');
        if (!raw.matches("^\\d{4}/\\d{4}:\\d{1,6}$")) {
            resolveJson(call, 422, message("Neteisingas kadastrinio numerio formatas."));
            return;
        }
        String key = raw.substring(0, raw.lastIndexOf(':') + 1) + Integer.parseInt(raw.substring(raw.lastIndexOf(':') + 1));
        String table = permits ? "gis_permit_snapshots" : "gis_project_snapshots";

        try (SQLiteDatabase db = openMain()) {
            // A package without the snapshot table gets 409 rather than an empty 200 list.
            if (!hasTable(db, table)) {
                resolveJson(call, 409, message("Telefone įdiegtas senesnis GIS paketas be išsaugotų registrų kopijų."));
                return;
            }

            JSONArray records = new JSONArray();
            int currentCount = 0;
            String checkedAt = null;
            String newestRegistryDate = null;
            // Rows still shown in the registry (missing_since NULL) come first, each group ordered
            // by most recently seen.
            try (Cursor snapshots = db.rawQuery(
                    "SELECT payload_json,first_seen_at,last_seen_at,missing_since FROM " + table
                            + " WHERE cadastre_key=? ORDER BY missing_since IS NULL DESC,last_seen_at DESC",
                    new String[] { key })) {
                while (snapshots.moveToNext()) {
                    JSONObject item;
                    // Rows whose payload is not valid JSON are skipped without failing the
                    // request.
                    try {
                        item = new JSONObject(text(snapshots, "payload_json", "{}"));
                    } catch (Exception ignored) {
                        continue;
                    }
                    // Empty payloads are skipped too, so they count in neither count nor
                    // history_count.
                    if (item.length() == 0) continue;

                    String firstSeen = text(snapshots, "first_seen_at", "");
                    String lastSeen = text(snapshots, "last_seen_at", "");
                    String missingSince = text(snapshots, "missing_since", "");
                    boolean live = missingSince.isEmpty();
                    item.put("snapshot_first_seen_at", firstSeen.isEmpty() ? JSONObject.NULL : firstSeen);
                    item.put("snapshot_last_seen_at", lastSeen.isEmpty() ? JSONObject.NULL : lastSeen);
                    item.put("snapshot_missing_since", missingSince.isEmpty() ? JSONObject.NULL : missingSince);
                    item.put("is_snapshot", true);
                    // Every record here is a stored copy, so is_live is always false, even for
                    // rows still present in the registry.
                    item.put("is_live", false);

                    // The newest last_seen_at is picked by plain string comparison. The first row
                    // always sets it, even when its value is empty.
                    if (newestRegistryDate == null || lastSeen.compareTo(newestRegistryDate) > 0) {
                        newestRegistryDate = lastSeen;
                        checkedAt = lastSeen;
                    }

                    // A permit is archived only when it has disappeared from the registry. For a
                    // live permit, the payload's own is_current is left untouched.
                    if (permits) {
                        item.put("is_archive", !live);
                        if (!live) item.put("is_current", false);
                        item.put("source", live ? "our-permit-snapshot" : "our-permit-history");
                        item.put("archive_note", live
                                ? "Išsaugota mūsų duomenų bazėje. Registre paskutinį kartą matyta " + registryDate(lastSeen) + "."
                                : "Išsaugota mūsų duomenų bazėje. Registre paskutinį kartą matyta " + registryDate(lastSeen) +
                                        "; nuo " + registryDate(missingSince) + " neberodoma.");
                    } else {
                        // A project counts as archive when it has disappeared, or when its payload
                        // does not mark it is_current.
                        item.put("is_archive", !live || !item.optBoolean("is_current", false));
                        if (!live) item.put("is_current", false);
                        item.put("source", live ? "our-project-snapshot" : "our-project-history");
                        if (!live) {
                            String missingNote = "Mūsų bazėje išsaugota registro kopija: paskutinį kartą matyta " +
                                    registryDate(lastSeen) + ", nuo " + registryDate(missingSince) + " registre neberodoma.";
                            // The disappearance note is appended to any existing notes. trim
                            // removes the leading space when there were none.
                            item.put("notes", (item.optString("notes", "") + " " + missingNote).trim());
                        }
                    }
                    // Only live records marked is_current are counted as current. history_count is
                    // every other record returned.
                    if (live && item.optBoolean("is_current", false)) currentCount += 1;
                    records.put(item);
                }
            }

            // The registry check time, when stored, takes precedence over the newest snapshot date.
            if (hasTable(db, "gis_registry_cadastres")) {
                // The checked-at column follows the permits flag. A NULL value or a missing row
                // keeps the newest snapshot date as checked_at.
                try (Cursor checked = db.rawQuery("SELECT "
                                + (permits ? "permits_checked_at" : "projects_checked_at")
                                + " FROM gis_registry_cadastres WHERE cadastre_key=? LIMIT 1",
                        new String[] { key })) {
                    if (checked.moveToFirst() && !checked.isNull(0)) {
                        checkedAt = checked.getString(0);
                    }
                }
            }

            resolveJson(call, 200, new JSONObject()
                    .put("ready", true)
                    .put("online", false)
                    .put("cached", true)
                    .put("offline_saved", true)
                    .put("source", "offline-package-snapshots")
                    .put("number", raw)
                    .put("count", records.length())
                    .put("current_count", currentCount)
                    .put("history_count", records.length() - currentCount)
                    .put("checked_at", checkedAt == null ? JSONObject.NULL : checkedAt)
                    .put(permits ? "permits" : "projects", records));
        }
    }

    // Cuts a stored timestamp to its first ten characters for the notes. Null or empty gives a
    // dash.
    private String registryDate(String value) {
        return value == null || value.isEmpty() ? "–" : value.substring(0, Math.min(10, value.length()));
    }

    // Returns registry markers inside the requested box as GeoJSON points, with project and permit
    // counts and flags.
    private void registryMarkersViewport(PluginCall call, JSObject request) throws Exception {
        // The box comes from the "bbox[]" field, in the order west, south, east, north. Indexes 0
        // and 2 bound longitude, and 1 and 3 bound latitude.
        JSONArray bbox = arrayValue(request.opt("bbox[]"));
        if (bbox == null || bbox.length() != 4) {
            resolveJson(call, 422, message("Neteisingos žemėlapio ribos."));
            return;
        }
        // The limit defaults to 12000 and is clamped to 1..15000. A request for 20000 returns at
        // most 15000 rows, and 0 becomes 1.
        int limit = Math.max(1, Math.min(request.optInt("limit", 12000), 15000));
        try (SQLiteDatabase db = openMain()) {
            if (!hasTable(db, "gis_registry_markers")) {
                resolveJson(call, 409, message("Telefone įdiegtas senesnis GIS paketas be registrų žymeklių."));
                return;
            }
            JSONArray features = new JSONArray();
            // The limit is joined into the SQL as a clamped int, while the box edges are bound as
            // parameters.
            try (Cursor rows = db.rawQuery(
                    "SELECT cadastre_number,lng,lat,project_count,permit_count FROM gis_registry_markers " +
                    "WHERE lng>=? AND lng<=? AND lat>=? AND lat<=? LIMIT " + limit,
                    new String[] { String.valueOf(bbox.optDouble(0)), String.valueOf(bbox.optDouble(2)), String.valueOf(bbox.optDouble(1)), String.valueOf(bbox.optDouble(3)) })) {
                while (rows.moveToNext()) {
                    int projectCount = rows.getInt(rows.getColumnIndexOrThrow("project_count"));
                    int permitCount = rows.getInt(rows.getColumnIndexOrThrow("permit_count"));
                    // Coordinates are written in GeoJSON order, longitude first.
                    features.put(new JSONObject()
                            .put("type", "Feature")
                            .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(number(rows, "lng")).put(number(rows, "lat"))))
                            .put("properties", new JSONObject()
                                    .put("cadastre_number", text(rows, "cadastre_number", ""))
                                    .put("has_project", projectCount > 0)
                                    .put("has_permit", permitCount > 0)
                                    .put("project_count", projectCount)
                                    .put("permit_count", permitCount)));
                }
            }
            resolveJson(call, 200, new JSONObject()
                    .put("source", "android-offline")
                    .put("count", features.length())
                    .put("featureCollection", new JSONObject().put("type", "FeatureCollection").put("features", features)));
        }
    }

    // Returns render cells for the cadastre, forest and road layers inside the box. Only cells the
    // caller does not already hold are read.
    private void renderCells(PluginCall call, String payloadText) throws Exception {
        // A null payload is treated as empty, which then fails the bbox check with 422.
        JSONObject payload = payloadText == null ? new JSONObject() : new JSONObject(payloadText);
        JSONArray bbox = payload.optJSONArray("bbox");
        // A missing zoom counts as 0, below every layer threshold, so no layer is required.
        double zoom = payload.optDouble("zoom", 0d);
        if (bbox == null || bbox.length() != 4) {
            resolveJson(call, 422, message("Neteisingos žemėlapio ribos."));
            return;
        }

        // One list of grid keys is computed for the box and shared by all three layers.
        List<Long> keys = cellKeys(bbox.optDouble(0), bbox.optDouble(1), bbox.optDouble(2), bbox.optDouble(3));
        JSONObject known = payload.optJSONObject("known");
        JSONObject cellPayload = new JSONObject();
        JSONObject requiredKeys = new JSONObject();
        JSONObject readyMap = new JSONObject();

        try (SQLiteDatabase db = openRender()) {
            // At zoom 11 only the road layer is required. At 12 forest is added, and at 12.5
            // cadastre.
            for (String type : new String[] {"cadastre", "forest", "road"}) {
                // Each layer is only served from its own minimum zoom level.
                boolean required = type.equals("cadastre") ? zoom >= 12.5d : type.equals("forest") ? zoom >= 12d : zoom >= 10d;
                // A layer is served only when the render cache marks it ready with "1".
                boolean available = meta(db, type + ".ready", "0").equals("1");
                readyMap.put(type, available);
                // Layers that are skipped still get an empty key list and an empty cell object, so
                // the response always has all three layer keys.
                if (!required || !available) {
                    requiredKeys.put(type, new JSONArray());
                    cellPayload.put(type, new JSONObject());
                    continue;
                }
                requiredKeys.put(type, toJsonArray(keys));
                // The caller sends the keys it already holds for each layer. With no known entry,
                // every required key is read.
                Set<Long> knownKeys = longSet(known == null ? null : known.optJSONArray(type));
                List<Long> missing = new ArrayList<>();
                // With required keys [a, b, c] and known [b], only a and c are read from the
                // database.
                for (Long key : keys) if (!knownKeys.contains(key)) missing.add(key);
                cellPayload.put(type, readCells(db, type, missing));
            }
        }

        JSONObject result = new JSONObject();
        result.put("source", "android-offline");
        result.put("renderer", "persistent-render-cells");
        result.put("grid_cell_deg", RENDER_GRID_DEG);
        result.put("required", requiredKeys);
        result.put("cells", cellPayload);
        result.put("ready", readyMap);
        resolveJson(call, 200, result);
    }

}
