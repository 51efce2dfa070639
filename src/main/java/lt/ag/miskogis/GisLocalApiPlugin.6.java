/*
 * Serves map features for a Capacitor web layer as GeoJSON read from local SQLite files.
 * Bounding-box queries first narrow candidates through a grid table by cell key. They then keep
 * only rows whose stored min/max longitude and latitude envelope overlaps the box, and a per-layer
 * mapper renames columns into the property names the map reads. Forest results can be enriched in
 * place from a details table keyed by geo code. Point lookups search one cell and confirm with an
 * exact point-in-geometry test. Cached cell blobs are read in batches and merged, with duplicates
 * dropped by id.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the plugin under the name "GisLocalApi" and declares two permission aliases:
 * "location" covers the coarse and fine location permissions, and "bluetooth" covers
 * BLUETOOTH_CONNECT.
 */
@CapacitorPlugin(
    name = "GisLocalApi",
    permissions = {
        @Permission(alias = "location", strings = { "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION" }),
        @Permission(alias = "bluetooth", strings = { "android.permission.BLUETOOTH_CONNECT" })
    }
)
public class GisLocalApiPlugin extends Plugin {

    // Answers with 404 when the state forests file is missing and with 422 unless exactly four
    // bbox numbers arrive. Otherwise it answers 200 with a FeatureCollection and its feature
    // count.
    private void stateForestsViewport(PluginCall call, JSObject options) throws Exception {
        File file = stateForestsFile();
        if (!file.isFile()) {
            resolveJson(call, 404, message("Valstybinių miškų ribos dar neparsiųstos."));
            return;
        }
        // The box is read from the literal option key "bbox[]" in the order minLng, minLat,
        // maxLng, maxLat.
        JSONArray raw = arrayValue(options.opt("bbox[]"));
        if (raw == null || raw.length() != 4) {
            resolveJson(call, 422, message("Neteisingos valstybinių miškų sluoksnio ribos."));
            return;
        }
        // The limit defaults to 3500 and is clamped to the range 1–7000 before it is concatenated.
        // For example, 0 becomes 1, 10000 becomes 7000, and 2000 stays 2000, so the SQL text
        // always ends in a plain integer.
        String sql = "SELECT id,properties,geometry FROM state_forests WHERE max_lng>=? AND min_lng<=? AND max_lat>=? AND min_lat<=?"
            + " LIMIT " + Math.max(1, Math.min(options.optInt("limit", 3500), 7000));
        // The argument order follows the placeholders for an envelope overlap test:
        // max_lng>=minLng, min_lng<=maxLng, max_lat>=minLat, min_lat<=maxLat. Because the
        // comparisons are inclusive, a row that only touches the box edge is still returned.
        String[] args = new String[]{
            String.valueOf(raw.optDouble(0)),
            String.valueOf(raw.optDouble(2)),
            String.valueOf(raw.optDouble(1)),
            String.valueOf(raw.optDouble(3))
        };
        JSONArray features = new JSONArray();
        // The file is opened read-only for each call, and try-with-resources closes both the
        // cursor and the database even when mapping throws.
        try (
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = db.rawQuery(sql, args)
        ) {
            while (cursor.moveToNext()) {
                JSONObject props;
                // Properties that do not parse as JSON fall back to an empty object, so the
                // feature is still emitted with only the TIPAS value below.
                try { props = new JSONObject(text(cursor, "properties", "{}")); } catch (Exception ignored) { props = new JSONObject(); }
                // TIPAS is overwritten on every row, replacing whatever value the stored
                // properties carried.
                props.put("TIPAS", "Valstybinės reikšmės miškas");
                features.put(new JSONObject()
                    .put("type", "Feature")
                    .put("id", text(cursor, "id", ""))
                    .put("properties", props)
                    .put("geometry", new JSONObject(text(cursor, "geometry", "{}"))));
            }
        }
        resolveJson(call, 200, new JSONObject()
            .put("source", "android-offline")
            .put("count", features.length())
            .put("featureCollection", new JSONObject().put("type", "FeatureCollection").put("features", features)));
    }

    // Returns an empty array without opening the database when no cell keys are produced. The
    // limit is concatenated as given, with no clamping here, and the mapped features are enriched
    // before the connection closes.
    private JSONArray forestFeaturesByBbox(JSONArray bbox, int limit) throws Exception {
        double minLng = bbox.optDouble(0), minLat = bbox.optDouble(1), maxLng = bbox.optDouble(2), maxLat = bbox.optDouble(3);
        List<Long> cells = cellKeys(minLng, minLat, maxLng, maxLat);
        if (cells.isEmpty()) return new JSONArray();
        // DISTINCT in the grid subquery means a forest listed in several of the requested cells is
        // returned only once. The envelope test then drops features whose cells match but whose
        // bounds miss the box.
        String sql = "SELECT f.* FROM gis_forests f WHERE f.id IN (SELECT DISTINCT feature_id FROM gis_forests_grid WHERE cell_key IN ("
            + placeholders(cells.size()) + ")) AND f.max_lng>=? AND f.min_lng<=? AND f.max_lat>=? AND f.min_lat<=? LIMIT " + limit;
        // The bound arguments follow the order of the SQL text: every cell key for the IN list
        // first, then minLng, maxLng, minLat, maxLat for the four envelope comparisons.
        List<String> args = stringArgs(cells);
        args.add(String.valueOf(minLng));
        args.add(String.valueOf(maxLng));
        args.add(String.valueOf(minLat));
        args.add(String.valueOf(maxLat));
        JSONArray features = new JSONArray();
        try (SQLiteDatabase db = openMain()) {
            try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                while (c.moveToNext()) features.put(forestFeature(c));
            }
            // Enrichment must run inside this try block because it reuses the open connection. It
            // changes the property objects already held in the features array, so the returned
            // array reflects the added details.
            hydrateForestVolumeDetails(db, features);
        }
        return features;
    }

    // Returns silently and leaves the features unchanged when the gis_forest_details table does
    // not exist.
    private void hydrateForestVolumeDetails(SQLiteDatabase db, JSONArray features) throws Exception {
        try (
            Cursor table = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='gis_forest_details' LIMIT 1", null)
        ) {
            if (!table.moveToFirst()) return;
        }

        // Groups the property objects by trimmed skl_geo, so features that share a geo code all
        // receive the same detail row. Grouping stops once 500 distinct codes are collected, and
        // any features after that point are left without details.
        Map<String, List<JSONObject>> byGeoCode = new LinkedHashMap<>();
        for (int i = 0; i < features.length() && byGeoCode.size() < 500; i++) {
            JSONObject feature = features.optJSONObject(i);
            JSONObject props = feature == null ? null : feature.optJSONObject("properties");
            String geoCode = props == null ? "" : props.optString("skl_geo", "").trim();
            if (geoCode.isEmpty()) continue;
            List<JSONObject> target = byGeoCode.get(geoCode);
            if (target == null) {
                target = new ArrayList<>();
                byGeoCode.put(geoCode, target);
            }
            target.add(props);
        }
        if (byGeoCode.isEmpty()) return;

        List<String> geoCodes = new ArrayList<>(byGeoCode.keySet());
        // Only rows whose source starts with "cmf2024" are used. Ordering by id descending,
        // together with the applied set, means the row with the highest id wins for each geo code
        // and later rows for that code are skipped.
        String sql = "SELECT id,geo_code,stand_density,bonitet,volume_m3,volume_m3_ha,diameter_cm,composition,attributes"
            + " FROM gis_forest_details WHERE geo_code IN (" + placeholders(geoCodes.size()) + ")"
            + " AND source LIKE 'cmf2024%' ORDER BY id DESC";
        Set<String> applied = new HashSet<>();
        // These are the only attribute keys that are copied into a feature's properties.
        String[] fieldNames = new String[]{
            "AKT_METAI","ARDAS1","ARDO1_PAR","A1_TUR_HA","ARDAS2","A2_TUR_HA","ARDAS3","A3_TUR_HA","ARDAS6","A6_TUR_HA","ARDAS9","A9_TUR_HA",
            "ARD1SUDETI","ARD1SUDET2","ARD1SUDET3","ARD1SUDET4","ARD2SUDETI","ARD2SUDET2","ARD2SUDET3",
            "AMZIUS_2A","AUKSTIS_2A","SKALS_2A","AMZIUS_3A","AUKSTIS_3A","TANKUM_3A","AMZIUS_6A","AUKSTIS_6A","SKALS_6A","AMZIUS_9A","AUKSTIS_9A","SKAL_9A",
            "SKALS_1A","BON","SKL_TUR_HA","TURIS","SKERSMUO"
        };
        try (Cursor c = db.rawQuery(sql, geoCodes.toArray(new String[0]))) {
            while (c.moveToNext()) {
                String geoCode = text(c, "geo_code", "");
                if (geoCode.isEmpty() || applied.contains(geoCode)) continue;
                applied.add(geoCode);
                JSONObject attributes;
                try { attributes = new JSONObject(text(c, "attributes", "{}")); } catch (Exception ignored) { attributes = new JSONObject(); }
                for (JSONObject props : byGeoCode.get(geoCode)) {
                    // An attribute is copied only when it is present, not null, and its string
                    // form is not empty. The column values that follow are applied afterwards and
                    // override it. For example, an attribute BON of "2" is replaced by a bonitet
                    // column of "1A", but it is kept when the column is null or empty.
                    for (String key : fieldNames) if (attributes.has(key) && !attributes.isNull(key) && !String.valueOf(attributes.opt(key)).isEmpty()) {
                        props.put(key, attributes.opt(key));
                    }
                    putIfValue(props, "SKALS_1A", value(c, "stand_density"));
                    putIfValue(props, "BON", value(c, "bonitet"));
                    putIfValue(props, "SKL_TUR_HA", value(c, "volume_m3_ha"));
                    putIfValue(props, "TURIS", value(c, "volume_m3"));
                    putIfValue(props, "SKERSMUO", value(c, "diameter_cm"));
                    putIfValue(props, "ARDAS1", value(c, "composition"));
                    // AKT_METAI falls back to 2024 only when neither the feature nor the
                    // attributes supplied a non-null value.
                    if (!props.has("AKT_METAI") || props.isNull("AKT_METAI")) props.put("AKT_METAI", 2024);
                    props.put("__volume_details_source", "CMF2 2024 exact Geo (Android offline)");
                }
            }
        }
    }

    // Skips null values and values whose string form is empty. A numeric zero is still written,
    // because its string form is "0".
    private void putIfValue(JSONObject target, String key, Object value) throws Exception {
        if (value == null || String.valueOf(value).isEmpty()) return;
        target.put(key, value);
    }

    // Table names are concatenated into the SQL text, so callers must pass fixed table names. A
    // type of "cadastre" selects the parcel mapper, "forest" selects the forest mapper, and any
    // other value selects the road mapper. Returns an empty collection when no cells are produced.
    private JSONObject featuresByBbox(String table, String gridTable, JSONArray bbox, int limit, String type) throws Exception {
        double minLng = bbox.optDouble(0), minLat = bbox.optDouble(1), maxLng = bbox.optDouble(2), maxLat = bbox.optDouble(3);
        List<Long> cells = cellKeys(minLng, minLat, maxLng, maxLat);
        if (cells.isEmpty()) return emptyFc();
        String sql = "SELECT b.* FROM " + table + " b WHERE b.id IN (SELECT DISTINCT feature_id FROM " + gridTable
            + " WHERE cell_key IN (" + placeholders(cells.size()) + ")) AND b.max_lng>=? AND b.min_lng<=? AND b.max_lat>=? AND b.min_lat<=? LIMIT " + limit;
        List<String> args = stringArgs(cells);
        args.add(String.valueOf(minLng)); args.add(String.valueOf(maxLng)); args.add(String.valueOf(minLat)); args.add(String.valueOf(maxLat));
        JSONArray features = new JSONArray();
        try (SQLiteDatabase db = openMain(); Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) features.put(type.equals("cadastre") ? parcelFeature(c) : type.equals("forest") ? forestFeature(c) : roadFeature(c));
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }

    // Looks up the single cell containing the point, then keeps rows whose envelope contains the
    // point, capped at 180 candidates. For forests, ascending shape_area makes the smallest
    // polygon that truly contains the point win over larger ones that overlap it. Returns null
    // when no candidate passes the geometry test.
    private JSONObject findFeatureAt(String table, String gridTable, double lng, double lat, boolean forest) throws Exception {
        long cell = cellKey(lng, lat);
        String sql = "SELECT b.* FROM " + table + " b WHERE b.id IN (SELECT feature_id FROM " + gridTable
            + " WHERE cell_key=?) AND b.min_lng<=? AND b.max_lng>=? AND b.min_lat<=? AND b.max_lat>=?"
            + (forest ? " ORDER BY b.shape_area" : "") + " LIMIT 180";
        try (SQLiteDatabase db = openMain(); Cursor c = db.rawQuery(sql, new String[]{String.valueOf(cell), String.valueOf(lng), String.valueOf(lng), String.valueOf(lat), String.valueOf(lat)})) {
            while (c.moveToNext()) {
                JSONObject feature = forest ? forestFeature(c) : parcelFeature(c);
                JSONObject geometry = feature.optJSONObject("geometry");
                if (pointInGeometry(lng, lat, geometry)) return feature;
            }
        }
        return null;
    }

    // Maps cadastre columns to the parcel property names. It adds __cx and __cy as the centre of
    // the envelope; for example, min_lng 23.0 and max_lng 24.0 give __cx 23.5.
    private JSONObject parcelFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "OBJECTID", value(c, "object_id")); put(p, "UNIKALUS_NR", value(c, "unique_number")); put(p, "KADASTRO_NR", value(c, "cadastre_number"));
        put(p, "SAV_KODAS", value(c, "municipality_code")); put(p, "SAV_PAVADINIMAS", value(c, "municipality_name"));
        put(p, "SENIUNIJOS_KODAS", value(c, "elderate_code")); put(p, "SENIUNIJOS_PAVAD", value(c, "elderate_name"));
        put(p, "PASK_TIPAS", value(c, "purpose_type")); put(p, "OSTA_STATUSAS", value(c, "status_code")); put(p, "SKL_PLOTAS", value(c, "area_ha"));
        put(p, "DATA_RK", value(c, "register_date")); put(p, "FORMAVIMO_DATA", value(c, "formation_date"));
        p.put("__cx", (number(c, "min_lng") + number(c, "max_lng")) / 2.0); p.put("__cy", (number(c, "min_lat") + number(c, "max_lat")) / 2.0);
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Several columns are written under two names, so each pair carries the same value. These are
    // stand_density as SKAL and SKALS_1A, volume_m3_ha as TURIS_HA and SKL_TUR_HA, diameter_cm as
    // D and SKERSMUO, forest_group as MISKO_GRUPE and NAUD_VARD, forest_subgroup under two names,
    // and composition as SUDETIS and ARDAS1.
    private JSONObject forestFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "OBJECTID", value(c, "object_id")); put(p, "murp_kod", value(c, "region_code")); put(p, "gir_kod", value(c, "district_code"));
        put(p, "kv_nr", value(c, "quarter_no")); put(p, "skl_nr", value(c, "plot_no")); put(p, "zkg", value(c, "land_category")); put(p, "skl_geo", value(c, "geo_code"));
        put(p, "VMR", value(c, "dominant_species")); put(p, "AMZ", value(c, "age")); put(p, "H", value(c, "height"));
        put(p, "SKAL", value(c, "stand_density")); put(p, "SKALS_1A", value(c, "stand_density")); put(p, "BON", value(c, "bonitet"));
        put(p, "TURIS", value(c, "volume_m3")); put(p, "TURIS_HA", value(c, "volume_m3_ha")); put(p, "SKL_TUR_HA", value(c, "volume_m3_ha"));
        put(p, "D", value(c, "diameter_cm")); put(p, "SKERSMUO", value(c, "diameter_cm"));
        put(p, "AUGAVIETE", value(c, "site_type")); put(p, "MISKO_GRUPE", value(c, "forest_group")); put(p, "NAUD_VARD", value(c, "forest_group"));
        put(p, "MISKO_POGRUPIS", value(c, "forest_subgroup")); put(p, "POGRUPIS", value(c, "forest_subgroup"));
        put(p, "SUDETIS", value(c, "composition")); put(p, "ARDAS1", value(c, "composition")); put(p, "KILME", value(c, "origin")); put(p, "Shape_Area", value(c, "shape_area"));
        p.put("__cx", (number(c, "min_lng") + number(c, "max_lng")) / 2.0); p.put("__cy", (number(c, "min_lat") + number(c, "max_lat")) / 2.0);
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Unlike the parcel and forest mappers, this one adds no __cx or __cy centre, only the renamed
    // columns and the parsed geometry.
    private JSONObject naturaFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "SOURCE_ID", value(c, "source_id"));
        put(p, "TIPAS", value(c, "area_type"));
        put(p, "KODAS", value(c, "code"));
        put(p, "PAVADINIMAS", value(c, "name"));
        put(p, "PLOTAS", value(c, "area_ha"));
        put(p, "VIETA", value(c, "place"));
        put(p, "TIKSLAS", value(c, "purpose"));
        put(p, "TEISINIS_PAGRINDAS", value(c, "legal_basis"));
        put(p, "REGISTRUOTA", value(c, "registered_at"));
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Maps habitat columns to property names with no envelope centre, and parses the geometry
    // column with "{}" as the fallback text.
    private JSONObject habitatFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "KODAS", value(c, "habitat_code"));
        put(p, "PAVADINIMAS", value(c, "habitat_name"));
        put(p, "TIPAS", value(c, "habitat_type"));
        put(p, "STATUSAS", value(c, "status"));
        put(p, "DATA", value(c, "observed_at"));
        put(p, "PLOTAS", value(c, "area_ha"));
        put(p, "SLUOKSNIS", value(c, "source_layer"));
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Road features carry only renamed columns and geometry, with no envelope centre.
    private JSONObject roadFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "OBJECTID", value(c, "object_id")); put(p, "TOP_ID", value(c, "top_id")); put(p, "GKODAS", value(c, "gcode"));
        put(p, "ENUMERIS", value(c, "eu_number")); put(p, "NUMERIS", value(c, "number")); put(p, "VARDAS", value(c, "name"));
        put(p, "DANGA", value(c, "surface")); put(p, "JPLOTIS", value(c, "carriageway_width")); put(p, "PLOTIS", value(c, "width"));
        put(p, "KATEGOR", value(c, "category")); put(p, "LYGMUO", value(c, "level")); put(p, "PASKIRTIS", value(c, "purpose")); put(p, "TIPAS", value(c, "road_type"));
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Pre-fills every requested key with an empty collection, so cells absent from the table still
    // appear in the result. Keys are queried in batches of 300; for example, 650 cells become
    // batches of 300, 300 and 50.
    private JSONObject readCells(SQLiteDatabase db, String layer, List<Long> cells) throws Exception {
        JSONObject result = new JSONObject();
        for (Long key : cells) result.put(String.valueOf(key), emptyFc());
        for (int i = 0; i < cells.size(); i += 300) {
            List<Long> subset = cells.subList(i, Math.min(i + 300, cells.size()));
            if (subset.isEmpty()) continue;
            List<String> args = stringArgs(subset);
            // The layer is inserted at index 0 because its placeholder comes before the IN list in
            // the SQL.
            args.add(0, layer);
            String sql = "SELECT cell_key,data_blob,compressed FROM cells WHERE layer=? AND cell_key IN (" + placeholders(subset.size()) + ")";
            // A compressed column value of 1 tells decodeBlob to decompress, and each decoded row
            // replaces the empty default under its key.
            try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                while (c.moveToNext()) result.put(String.valueOf(c.getLong(0)), new JSONObject(decodeBlob(c.getBlob(1), c.getInt(2) == 1)));
            }
        }
        return result;
    }

    // Walks the cells in the caller's order and keeps the first copy of each feature. The id is
    // KADASTRO_NR for the cadastre layer and OBJECTID otherwise, falling back to "cell:index" when
    // that property is missing.
    private JSONObject mergeCells(SQLiteDatabase db, String layer, List<Long> cells) throws Exception {
        JSONObject cellMap = readCells(db, layer, cells);
        JSONArray features = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (Long cell : cells) {
            // The lookup always finds an object because readCells pre-filled every key. A decoded
            // blob without a features array yields null here and is skipped.
            JSONArray local = cellMap.optJSONObject(String.valueOf(cell)).optJSONArray("features");
            if (local == null) continue;
            for (int i = 0; i < local.length(); i++) {
                JSONObject feature = local.optJSONObject(i);
                if (feature == null) continue;
                JSONObject props = feature.optJSONObject("properties");
                // A feature without a properties object gets only its index as its id. Such
                // features at the same index in different cells therefore share a key, and only
                // the first one is kept.
                String id = props == null ? String.valueOf(i) : props.optString(layer.equals("cadastre") ? "KADASTRO_NR" : "OBJECTID", cell + ":" + i);
                String key = layer + ":" + id;
                if (seen.add(key)) features.put(feature);
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }

}
