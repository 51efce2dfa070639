/*
 * Answers offline GIS requests for a Capacitor app from local SQLite files, and resolves each
 * PluginCall with a JSON payload and a status code. Viewport handlers read a four-number bbox and
 * select rows whose stored bounds overlap it, for parcels, forests, roads, nature areas, habitats
 * and water. Point handlers look up features at a coordinate. Forest details are merged from a
 * details table, then overlaid with the forest group whose polygon contains the point. Basemap
 * tiles come from an MBTiles file. Every handler opens and closes its own database inside
 * try-with-resources, except applyForestGroupAtPoint, which borrows the caller's open database.
 */
package lt.ag.miskogis;
import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the plugin as "GisLocalApi" and groups the coarse and fine location permissions under
 * the alias "location" and the Bluetooth connect permission under "bluetooth".
 */
@CapacitorPlugin(name = "GisLocalApi", permissions = {
    @Permission(alias = "location", strings = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}),
    @Permission(alias = "bluetooth", strings = {"android.permission.BLUETOOTH_CONNECT"})
})
public class GisLocalApiPlugin extends Plugin {

    // The bbox is read from the "bbox[]" option and zoom defaults to 0. Each layer is queried only
    // at or above its own zoom threshold and is otherwise an empty collection. For example, zoom
    // 11.5 fills only road, zoom 12 fills forest and road, and zoom 12.5 fills all three.
    private void renderWindow(PluginCall call, JSObject options) throws Exception {
        JSONArray bbox = arrayValue(options.opt("bbox[]"));
        double zoom = options.optDouble("zoom", 0);
        // Anything other than exactly four bbox values gets a 422 and queries nothing.
        if (bbox == null || bbox.length() != 4) {
            resolveJson(call, 422, message("Neteisingos žemėlapio ribos."));
            return;
        }
        JSONObject result = new JSONObject().put("source", "android-offline").put("renderer", "main-db-grid-fallback");
        result.put("cadastre", zoom >= 12.5 ? featuresByBbox("gis_parcels", "gis_parcels_grid", bbox, 6500, "cadastre") : emptyFc());
        result.put("forest", zoom >= 12 ? featuresByBbox("gis_forests", "gis_forests_grid", bbox, 6500, "forest") : emptyFc());
        result.put("road", zoom >= 11 ? featuresByBbox("gis_roads", "gis_roads_grid", bbox, 7000, "road") : emptyFc());
        resolveJson(call, 200, result);
    }

    // A null body becomes an empty object, so a missing bbox yields 422 rather than an exception.
    // A body that is not valid JSON still throws out of this method.
    private void forestIntersect(PluginCall call, String data) throws Exception {
        JSONObject body = data == null ? new JSONObject() : new JSONObject(data);
        JSONArray bbox = body.optJSONArray("bbox");
        if (bbox == null || bbox.length() != 4) {
            resolveJson(call, 422, message("Neteisingos sklypo ribos."));
            return;
        }
        JSONArray rows = forestFeaturesByBbox(bbox, 10000);
        JSONObject fc = new JSONObject().put("type", "FeatureCollection").put("features", rows);
        resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("featureCollection", fc));
    }

    // Parcel and forest lookups are independent. A miss is written as JSONObject.NULL, so both
    // keys are always present in the response.
    private void identify(PluginCall call, double lng, double lat) throws Exception {
        Object parcel = findFeatureAt("gis_parcels", "gis_parcels_grid", lng, lat, false);
        Object forest = findFeatureAt("gis_forests", "gis_forests_grid", lng, lat, true);
        resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("lng", lng).put("lat", lat)
            .put("parcel", parcel == null ? JSONObject.NULL : parcel).put("forest", forest == null ? JSONObject.NULL : forest));
    }

    // Runs a two-stage lookup by geo_code: first the details table, restricted to sources starting
    // with cmf2024, then the plain gis_forests row. A blank geo_code skips both stages and ends in
    // 404. The database stays open through the group overlay so it can be reused there.
    private void forestDetails(PluginCall call, JSObject options) throws Exception {
        String geo = options.optString("geo_code", "").trim();
        JSONObject props = null;
        try (SQLiteDatabase db = openMain()) {
            if (!geo.isEmpty()) {
                try (Cursor c = db.rawQuery("SELECT * FROM gis_forest_details WHERE geo_code=? AND source LIKE 'cmf2024%' LIMIT 1", new String[]{geo})) {
                    if (c.moveToFirst()) {
                        // The stored attributes JSON is the base object. The named columns are
                        // then copied onto fixed upper-case keys through put.
                        props = new JSONObject(text(c, "attributes", "{}"));
                        put(props, "SKALS_1A", value(c, "stand_density"));
                        put(props, "BON", value(c, "bonitet"));
                        put(props, "SKL_TUR_HA", value(c, "volume_m3_ha"));
                        put(props, "TURIS", value(c, "volume_m3"));
                        put(props, "SKERSMUO", value(c, "diameter_cm"));
                        put(props, "AUGAVIETE", value(c, "site_type"));
                        put(props, "NAUD_VARD", value(c, "forest_group"));
                        put(props, "POGRUPIS", value(c, "forest_subgroup"));
                        put(props, "ARDAS1", value(c, "composition"));
                        props.put("__details_source", "CMF2 2024 Miško sklypai (Android offline)");
                        props.put("__details_loaded", true);
                    }
                }
                // This fallback runs only when the details table produced no row.
                if (props == null) {
                    try (Cursor f = db.rawQuery("SELECT * FROM gis_forests WHERE geo_code=? LIMIT 1", new String[]{geo})) {
                        if (f.moveToFirst()) {
                            props = forestFeature(f).getJSONObject("properties");
                            props.put("__details_source", "VMT einamųjų metų duomenys (Android offline)");
                            props.put("__details_loaded", true);
                        }
                    }
                }
            }
            // Missing coordinates default to NaN, so the group overlay runs only when both lng and
            // lat are finite numbers.
            if (props != null) {
                double lng = options.optDouble("lng", Double.NaN);
                double lat = options.optDouble("lat", Double.NaN);
                if (Double.isFinite(lng) && Double.isFinite(lat)) {
                    applyForestGroupAtPoint(db, props, lng, lat);
                }
                resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("properties", props));
                return;
            }
        }
        // Reached when geo_code was blank or neither table matched. The database is already closed
        // at this point.
        resolveJson(call, 404, message("Pilnos taksacijos įrašas nerastas telefone."));
    }

    // Prefers the separate forest-groups file when it exists and contains gis_forest_groups.
    // Otherwise it falls back to the main database passed in by the caller.
    private void applyForestGroupAtPoint(SQLiteDatabase db, JSONObject props, double lng, double lat) throws Exception {
        SQLiteDatabase gdb = forestGroupsFile().isFile() && sqliteHasTable(forestGroupsFile(), "gis_forest_groups")
            ? SQLiteDatabase.openDatabase(forestGroupsFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            : db;
        // Only close the database when it was opened here, not the caller's one
        boolean opened = gdb != db;
        try {
            // The table check matters because the main-database fallback may lack the table.
            // Returning here leaves props unchanged.
            try (Cursor exists = gdb.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='gis_forest_groups' LIMIT 1", null)) {
                if (!exists.moveToFirst()) return;
            }
            // The bounding-box filter keeps only candidates whose extent covers the point. Sorting
            // by extent area puts the smallest, most specific polygon first, and at most 80
            // candidates are examined.
            try (Cursor c = gdb.rawQuery(
                "SELECT group_no,subgroup_no,group_label,subgroup_label,resolution_date,resolution_no,geometry_json " +
                    "FROM gis_forest_groups WHERE min_lng<=? AND max_lng>=? AND min_lat<=? AND max_lat>=? " +
                    "ORDER BY (max_lng-min_lng)*(max_lat-min_lat) ASC LIMIT 80",
                new String[]{String.valueOf(lng), String.valueOf(lng), String.valueOf(lat), String.valueOf(lat)}
            )) {
                while (c.moveToNext()) {
                    // A candidate whose extent covers the point but whose polygon rings do not is
                    // skipped.
                    if (!pointInArcGisRings(lng, lat, forestGroupRings(text(c, "geometry_json", "")))) continue;
                    Object group = value(c, "group_no");
                    Object sub = value(c, "subgroup_no");
                    // Group values are written under both the plain and the __OFFICIAL_ keys.
                    // NAUD_VARD and POGRUPIS here replace the values set from the details table.
                    put(props, "MISKO_GRUPE", group);
                    put(props, "GRUPE", group);
                    put(props, "NAUD_VARD", value(c, "group_label"));
                    put(props, "MISKO_POGRUPIS", sub);
                    put(props, "POGRUPIS", value(c, "subgroup_label"));
                    put(props, "__OFFICIAL_FOREST_GROUP", group);
                    put(props, "__OFFICIAL_FOREST_GROUP_TEXT", value(c, "group_label"));
                    put(props, "__OFFICIAL_FOREST_SUBGROUP", sub);
                    put(props, "__OFFICIAL_FOREST_SUBGROUP_TEXT", value(c, "subgroup_label"));
                    props.put("__FOREST_GROUP_SOURCE", "VMT Miškų pogrupiai (Android offline DB)");
                    put(props, "__FOREST_GROUP_RESOLUTION_DATE", value(c, "resolution_date"));
                    put(props, "__FOREST_GROUP_RESOLUTION_NO", value(c, "resolution_no"));
                    // Stopping at the first containing polygon means only one group is ever
                    // applied.
                    return;
                }
            }
        } finally {
            // The finally block also runs on the early returns. It closes only a database opened
            // in this method, never the caller's.
            if (opened) gdb.close();
        }
    }

    // Returns null for null or empty text, which pointInArcGisRings treats as not inside.
    // Otherwise it returns the parsed JSON array, after gzip decompression when the text carries
    // the prefix.
    private JSONArray forestGroupRings(String text) throws Exception {
        if (text == null || text.isEmpty()) return null;
        // "gz:" prefix marks base64-encoded gzip-compressed JSON
        if (text.startsWith("gz:")) {
            byte[] raw = Base64.decode(text.substring(3), Base64.DEFAULT);
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // The loop keeps reading until read returns 0 or -1, appending each chunk to the
                // output buffer.
                for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
                text = out.toString(StandardCharsets.UTF_8.name());
            }
        }
        return new JSONArray(text);
    }

    // Applies the even-odd rule across all rings: each ring containing the point flips the result.
    // A point inside an outer ring gives true, and the same point also inside one hole flips back
    // to false. Entries that are not arrays are ignored.
    private boolean pointInArcGisRings(double lng, double lat, JSONArray rings) {
        if (rings == null) return false;
        boolean inside = false;
        for (int i = 0; i < rings.length(); i++) {
            JSONArray ring = rings.optJSONArray(i);
            if (ring != null && pointInRing(lng, lat, ring)) inside = !inside;
        }
        return inside;
    }

    // The path is split on '/' and z, x and y are taken from segments 4, 5 and 6. For example,
    // "/a/b/c/14/9300/5200" splits into "", a, b, c, 14, 9300, 5200. Non-numeric segments throw
    // NumberFormatException.
    private void basemapTile(PluginCall call, String path) throws Exception {
        String[] p = path.split("/");
        if (p.length < 7 || !basemapFile().isFile()) {
            resolveJson(call, 404, message("Offline bazinis žemėlapis neįdiegtas."));
            return;
        }
        int z = Integer.parseInt(p[4]);
        int x = Integer.parseInt(p[5]);
        int y = Integer.parseInt(p[6]);
        mbtilesTile(call, basemapFile(), z, x, y);
    }

    // Zoom outside 0..22 gets a 404 before any database access. This range also keeps 1 << z
    // within int.
    private void mbtilesTile(PluginCall call, File file, int z, int x, int yTop) throws Exception {
        if (z < 0 || z > 22) {
            resolveJson(call, 404, message("Žemėlapio mastelis nepalaikomas."));
            return;
        }
        // MBTiles stores rows in TMS order (Y axis flipped)
        int y = (1 << z) - 1 - yTop;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
                new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(y)})) {
                if (!c.moveToFirst()) {
                    resolveJson(call, 404, message("Žemėlapio plytelė nerasta."));
                    return;
                }
                // The blob is returned as unwrapped base64 along with a content type sniffed by
                // imageType. This path resolves the call directly instead of going through
                // resolveJson.
                byte[] data = c.getBlob(0);
                JSObject res = new JSObject();
                res.put("status", 200);
                res.put("contentType", imageType(data));
                res.put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
                call.resolve(res);
            }
        }
    }

    // The habitat flag selects the table, the default limit and the extra status filter.
    private void natureViewport(PluginCall call, JSObject options, boolean habitat) throws Exception {
        JSONArray b = arrayValue(options.opt("bbox[]"));
        if (b == null || b.length() != 4) {
            resolveJson(call, 422, message("Neteisingos gamtosaugos sluoksnio ribos."));
            return;
        }
        // The limit is clamped to 1..10000. For example, 0 becomes 1 and 50000 becomes 10000.
        // Being an int, it concatenates into the SQL as digits only.
        int limit = Math.max(1, Math.min(options.optInt("limit", habitat ? 4000 : 2500), 10000));
        String table = habitat ? "gis_habitats" : "gis_natura_areas";
        // Rows whose source_id starts with cmf2024- or cmf2024: are excluded. Habitats are further
        // limited to status 'patvirtintas'.
        String sql = "SELECT * FROM " + table + " WHERE max_lng>=? AND min_lng<=? AND max_lat>=? AND min_lat<=?"
            + " AND source_id NOT LIKE 'cmf2024-%' AND source_id NOT LIKE 'cmf2024:%'"
            + (habitat ? " AND status='patvirtintas'" : "") + " LIMIT " + limit;
        // The argument order implies a bbox of [minLng, minLat, maxLng, maxLat], tested for
        // overlap: row max ≥ bbox min and row min ≤ bbox max.
        String[] args = {String.valueOf(b.optDouble(0)), String.valueOf(b.optDouble(2)), String.valueOf(b.optDouble(1)), String.valueOf(b.optDouble(3))};
        JSONArray items = new JSONArray();
        // Uses the habitats file when it holds the chosen table; otherwise the query runs on the
        // main database.
        try (SQLiteDatabase db = habitatsFile().isFile() && sqliteHasTable(habitatsFile(), table)
                ? SQLiteDatabase.openDatabase(habitatsFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                : openMain();
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) items.put(habitat ? habitatFeature(c) : naturaFeature(c));
        }
        JSONObject fc = new JSONObject().put("type", "FeatureCollection").put("features", items);
        resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("count", items.length()).put("featureCollection", fc));
    }

    // The file check comes before bbox validation, so missing data gives 404 even when the bbox is
    // also bad.
    private void hydrographyViewport(PluginCall call, JSObject options) throws Exception {
        if (!hydrographyFile().isFile()) {
            resolveJson(call, 404, message("Vietiniai upių ir vandens telkinių duomenys dar neparsiųsti."));
            return;
        }
        JSONArray b = arrayValue(options.opt("bbox[]"));
        if (b == null || b.length() != 4) {
            resolveJson(call, 422, message("Neteisingos vandens sluoksnio ribos."));
            return;
        }
        // The limit is clamped to 1..7000 and defaults to 4500.
        int limit = Math.max(1, Math.min(options.optInt("limit", 4500), 7000));
        String sql = "SELECT id,kind,name,properties,geometry FROM hydrography "
            + "WHERE max_lng>=? AND min_lng<=? AND max_lat>=? AND min_lat<=? LIMIT " + limit;
        String[] args = {String.valueOf(b.optDouble(0)), String.valueOf(b.optDouble(2)), String.valueOf(b.optDouble(1)), String.valueOf(b.optDouble(3))};
        JSONArray items = new JSONArray();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(hydrographyFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                JSONObject properties;
                // A row whose properties fail to parse still yields a feature, with empty
                // properties.
                try {
                    properties = new JSONObject(text(c, "properties", "{}"));
                } catch (Exception e) {
                    properties = new JSONObject();
                }
                // kind and name are written under fixed upper-case keys, replacing any same-named
                // keys from the stored properties.
                properties.put("TIPAS", text(c, "kind", "vanduo"));
                properties.put("PAVADINIMAS", text(c, "name", ""));
                items.put(new JSONObject()
                    .put("type", "Feature")
                    .put("id", text(c, "id", ""))
                    .put("properties", properties)
                    .put("geometry", new JSONObject(text(c, "geometry", "{}"))));
            }
        }
        // count equals the number of features returned, which is capped by the limit.
        JSONObject fc = new JSONObject().put("type", "FeatureCollection").put("features", items);
        resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("count", items.length()).put("featureCollection", fc));
    }

}
