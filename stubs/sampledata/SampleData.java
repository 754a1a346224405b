/*
 * Stand-in for the office system that prepares a crew's GeoMaster folder: that system is not part
 * of the app, so this small generator writes a sample one (records database, SpatiaLite shapes,
 * credentials file, base map, two regions with tile packages, a geodatabase, a DEM and a
 * layer.order file) for the start command and the tests. It uses only the JDK and the sqlite-jdbc
 * driver, so it also runs from a plain `java` command: java sampledata.SampleData <volume root>.
 */
package sampledata;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class SampleData {

    /** Key of the records database GeoMaster.db (also written to Credentials.dat). */
    public static final String KEY = "crew-key-2193";
    /** Must equal DatabaseHelper.PASSWORD_FILE_ENCRYPTION_KEY. */
    static final String CREDENTIALS_FILE_KEY = "CREDENTIALS_FILE_KEY_PLACEHOLDER";

    public static final int WKID = 2193;
    /** Region with the geodatabase, Patches.tpk and the DEM. */
    public static final String REGION1 = "Nelson";
    /** Region with Topo.tpk, Roads.tpk and a layer.order file. */
    public static final String REGION2 = "Tasman";
    public static final String PATCH_TABLE = "PATCHES", SETTING_TABLE = "SETTINGS";

    /** A point in patch PATCH_LINK_KEY of stand PATCH_STAND_KEY (PATCH_STAND_TITLE), in no setting. */
    public static final double PATCH_X = 1623000, PATCH_Y = 5422200;
    public static final String PATCH_LINK_KEY = "KEA-5-1-1", PATCH_STAND_TITLE = "KEA/5/1";
    public static final int PATCH_STAND_KEY = 6;
    /** A point in the only patch of stand ONE_PATCH_STAND_KEY, in no setting. */
    public static final double ONE_PATCH_X = 1621400, ONE_PATCH_Y = 5421200;
    public static final String ONE_PATCH_LINK_KEY = "TUI-12-2-1";
    public static final int ONE_PATCH_STAND_KEY = 2;
    /** A point in harvest setting SETTING_ID (forest, block, harvest area, setting), on no patch. */
    public static final double SETTING_X = 1622700, SETTING_Y = 5421300;
    public static final String[] SETTING_ID = {"KEA", "B7", "HA2", "A"};
    /** A point in patch ONE_PATCH_LINK_KEY and in setting BOTH_SETTING_ID. */
    public static final double BOTH_X = 1621100, BOTH_Y = 5421400;
    public static final String[] BOTH_SETTING_ID = {"TUI", "B1", "HA1", "1"};
    /** Empty ground inside the patches' extent: no patch, no setting. */
    public static final double EMPTY_X = 1622650, EMPTY_Y = 5421850;
    /** Extent of all patches (xmin, ymin, xmax, ymax) = the extent of REGION1's Patches.tpk. */
    public static final double[] PATCH_EXTENT = {1620500, 5421000, 1623600, 5422400};
    /** DEM of REGION1: top-left corner, cell size, columns and rows; hill top at HILL_X, HILL_Y. */
    public static final int DEM_LEFT = 1620000, DEM_TOP = 5423000, DEM_CELL = 20, DEM_COLS = 200, DEM_ROWS = 150;
    public static final double HILL_X = 1622000, HILL_Y = 5421700;

    /** StandKey, Forest, Cpt, Stand, Species, EstYear, ELSource, has yield, has establishment text. */
    static final Object[][] STANDS = {
        {1, "TUI", "12", "1", "P.radiata", 1995, "EL_Id", true, true},
        {2, "TUI", "12", "2", "P.radiata", 2008, "AdHoc", false, true},
        {3, "TUI", "14", "1", "D.fir", 1989, "Default", true, true},
        {4, "KEA", "3", "1", "P.radiata", 1998, "EL_Id", true, false},
        {5, "KEA", "3", "2", "P.radiata", 2012, "", false, false},
        {6, "KEA", "5", "1", "E.nitens", 2004, "", false, false},
    };
    /** LinkKey, StandKey, PatchNumber, xmin, ymin, xmax, ymax, PatchClassCode. */
    static final Object[][] PATCHES = {
        {"TUI-12-1-1", 1, 1, 1620500, 5421500, 1621000, 5422000, "A"},
        {"TUI-12-1-2", 1, 2, 1621000, 5421500, 1621500, 5422000, "N"},
        {"TUI-12-2-1", 2, 1, 1620500, 5421000, 1621500, 5421500, "A"},
        {"TUI-14-1-1", 3, 1, 1621500, 5421000, 1622000, 5421500, "A"},
        {"TUI-14-1-2", 3, 2, 1622000, 5421000, 1622500, 5421500, "U"},
        {"TUI-14-1-3", 3, 3, 1621500, 5421500, 1622500, 5422000, "A"},
        {"KEA-3-1-1", 4, 1, 1622800, 5421000, 1623200, 5421500, "A"},
        {"KEA-3-1-2", 4, 2, 1623200, 5421000, 1623600, 5421500, "A"},
        {"KEA-3-2-1", 5, 1, 1622800, 5421500, 1623600, 5422000, "A"},
        {"KEA-5-1-1", 6, 1, 1622800, 5422000, 1623200, 5422400, "A"},
        {"KEA-5-1-2", 6, 2, 1623200, 5422000, 1623600, 5422400, "A"},
    };
    /** Forest, Block, HarvestArea, Setting, xmin, ymin, xmax, ymax, SettingKey, stand keys, ELSource, has yield. */
    static final Object[][] SETTINGS = {
        {"TUI", "B1", "HA1", "1", 1620600, 5421300, 1621200, 5421800, 11, new int[]{1, 2}, "EL_Id", true},
        {"TUI", "B1", "HA1", "2", 1621300, 5421600, 1622400, 5421950, 12, new int[]{3, 1}, "", false},
        {"KEA", "B7", "HA2", "A", 1622600, 5421100, 1623500, 5421700, 21, new int[]{4, 5}, "AdHoc", true},
    };
    /** Operation templates: Operation, Completion, Class, SubClass, years after establishment. */
    static final Object[][] OPS = {
        {"Plant", "*", "EST", "PL", 0},
        {"Prune 1", "", "SIL", "P1", 6},
        {"Production thin", "#", "SIL", "T1", 9},
        {"Clearfell", ">", "HAR", "CF", 28},
        {"Release spray", "X", "EST", "RS", 1},
        {"Inventory", null, "INV", "PSP", 15},
    };
    static final String[][] NOTE_TYPES = {
        {"Hazard", "WT", "Windthrow", "SL", "Slip"},
        {"Weed", "GO", "Gorse", "BR", "Broom"},
        {"Damage", "PO", "Possum", "FI", "Fire"},
    };

    private SampleData() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println(generate(new File(args[0])));
    }

    /** Writes volumeRoot/GeoMaster (deleting an old one first) and returns that folder. */
    public static File generate(File volumeRoot) throws Exception {
        File gm = new File(volumeRoot, "GeoMaster");
        delete(gm);
        File nelson = new File(gm, "Basemaps/" + REGION1), tasman = new File(gm, "Basemaps/" + REGION2);
        nelson.mkdirs();
        tasman.mkdirs();
        Class.forName("org.sqlite.JDBC");

        writeRecords(new File(gm, "GeoMaster.db"));
        write(new File(gm, "Credentials.dat"), credentials(KEY) + "\n");
        writeShapes(new File(gm, "GeoMaster.sqlite"));

        tpk(new File(gm, "Basemaps/Basemap.tpk"), "Basemap", 1600000, 5400000, 1640000, 5440000);
        tpk(new File(nelson, "Topo.tpk"), "Topo", 1619000, 5419000, 1625000, 5424000);
        tpk(new File(nelson, "Patches.tpk"), "Patches", PATCH_EXTENT[0], PATCH_EXTENT[1], PATCH_EXTENT[2], PATCH_EXTENT[3]);
        writeGeodatabase(new File(nelson, "Forest.geodatabase"));
        writeDem(new File(nelson, REGION1 + ".DEM"));

        tpk(new File(tasman, "Topo.tpk"), "Topo", 1605000, 5405000, 1615000, 5415000);
        tpk(new File(tasman, "Roads.tpk"), "Roads", 1605000, 5405000, 1615000, 5415000);
        // Not the default order (tile packages sorted by name: Roads, Topo).
        write(new File(tasman, "layer.order"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<layerorder>\n"
                + "  <layer><filename>Topo.tpk</filename><layername>Topo</layername><opacity>1.0</opacity><enabled>false</enabled></layer>\n"
                + "  <layer><filename>Roads.tpk</filename><layername>Roads</layername><opacity>0.8</opacity><enabled>true</enabled></layer>\n"
                + "</layerorder>\n");
        return gm;
    }

    /** Credentials.dat line: Base64 of the key's UTF-8 bytes XOR-ed with the repeated file key. */
    static String credentials(String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8), x = CREDENTIALS_FILE_KEY.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < k.length; i++)
            k[i] ^= x[i % x.length];
        return Base64.getEncoder().encodeToString(k);
    }

    // ---------------------------------------------------------------------------------- records

    /** The JDBC address of the records database file, opened with the crew's key. */
    public static String recordsUrl(File f) throws Exception {
        return "jdbc:sqlite:file:" + f.getAbsolutePath() + "?cipher=sqlcipher&legacy=4&key=" + URLEncoder.encode(KEY, "UTF-8");
    }

    private static void writeRecords(File f) throws Exception {
        try (Connection c = DriverManager.getConnection(recordsUrl(f))) {
            c.setAutoCommit(false);
            List<Object[]> rows = new ArrayList<>();
            String[][] config = {{"PatchLayerName", PATCH_TABLE}, {"PatchLinkKeyField", "LinkKey"},
                    {"SettingLayerName", SETTING_TABLE}, {"SettingForestField", "Forest"}, {"SettingBlockField", "Block"},
                    {"SettingHarvestAreaField", "HarvestArea"}, {"SettingSettingField", "Setting"}};
            for (String[] r : config)
                rows.add(r);
            table(c, "Config", "ConfigKey TEXT, ConfigValue TEXT", rows);

            rows = new ArrayList<>();
            List<Object[]> ops = new ArrayList<>();
            for (int i = 0; i < STANDS.length; i++) {
                Object[] s = STANDS[i];
                int key = (Integer) s[0], est = (Integer) s[5];
                double area = 0;
                for (Object[] p : PATCHES)
                    if ((Integer) p[1] == key)
                        area += rectArea(p, 3);
                double[] el = standPoint(key);
                String[] ll = latLon(el[0], el[1]);
                boolean yield = (Boolean) s[7], estab = (Boolean) s[8];
                rows.add(new Object[]{key, s[1], s[2], s[3], r2(area), r2(area * 0.95), s[4], est, 1000 + 100 * i, 600 + 50 * i,
                    28.5 + i, 24.0 + i, 30.0 + i,
                    i % 2 == 0 ? date(4, 3, est + 9) : "", "T1", "Waste", 450, 18.4, 21.2,
                    i % 3 == 0 ? date(20, 11, est + 6) : "", "P1", 400, 6.2, 5.5,
                    date(15, 8, 2021), 430 - 10 * i, 35.2, 26.8,
                    ll[0], ll[1], el[0], el[1],
                    "EL-" + (100 + key), s[6], estab ? "Bare root" : "", estab ? "Seedling" : "", estab ? "Replant" : "", estab ? "Hand" : "",
                    yield ? date(1, 6, 2023) : "", yield ? 2023.0 - est : 0.0, yield ? 410.0 : 0.0, yield ? 1.85 : 0.0,
                    yield ? 31.5 : 0.0, yield ? 620.0 : 0.0, yield ? "Pruned=120.5;S1=210.0;S2=95.3;Pulp=0.0" : null,
                    estab ? "GF25 " + (est - 1) + "/" + (40 + key) : ""});
                int[] t = i % 2 == 0 ? new int[]{0, 1 + i % 5, 1 + (i + 2) % 5} : new int[]{0, 1 + i % 5};
                for (int j = 0; j < t.length; j++) {
                    Object[] o = OPS[t[j]];
                    int y = est + (Integer) o[4];
                    boolean prune = "P1".equals(o[3]), measure = t[j] >= 2;
                    boolean withEl = j == 0;
                    ops.add(new Object[]{key * 10 + j, key, 500 + t[j], s[1], Integer.parseInt((String) s[2]), s[3], s[4], est,
                        1000 + 100 * i, date(3, 7, y), date(28, 7, y), o[0], o[1], o[2], o[3], (double) (y - est),
                        "Y", "J" + (2000 + key * 10 + j),
                        prune ? 412.6 : null, prune ? 6.1 : null, prune ? 4.5 : null, prune ? 18.0 : null,
                        measure ? 28.4 : null, measure ? 31.9 : null, measure ? 21.5 : null, measure ? 24.3 : null,
                        measure ? 455.4 : null, r2(area * 0.95), r2(area), "Crew " + (char) ('A' + i % 3),
                        withEl ? "EL-" + (100 + key) : "", withEl ? ll[0] : "", withEl ? ll[1] : "",
                        withEl ? el[0] : null, withEl ? el[1] : null, withEl ? "EL_Id" : ""});
                }
            }
            table(c, "StandDetails", "StandKey INTEGER, Forest TEXT, Cpt TEXT, Stand TEXT, Area REAL, StandNSA REAL, "
                    + "Species TEXT, EstYear INTEGER, Init_SPH INTEGER, LastSPH INTEGER, Site_Index REAL, PRad_SI REAL, F300_Index REAL, "
                    + "ThinDate TEXT, ThinClass TEXT, ThinType TEXT, ResidSPH INTEGER, ResidBA REAL, ResidMTH REAL, "
                    + "PruneDate TEXT, PruneClass TEXT, PruneSPH INTEGER, PruneHt REAL, MaxDOS REAL, "
                    + "InvDate TEXT, InvSPH INTEGER, InvBA REAL, InvMTH REAL, Latitude TEXT, Longitude TEXT, Easting REAL, Northing REAL, "
                    + "EL_ID TEXT, ELSource TEXT, PlantingStock TEXT, StockType TEXT, EstabType TEXT, EstabMethod TEXT, "
                    + "YieldDate TEXT, YieldAge REAL, YieldSPH REAL, YieldPieceSize REAL, YieldMTH REAL, YieldTRV REAL, YieldProducts TEXT, "
                    + "Seedlot TEXT", rows);
            table(c, "StandOperations", "ID INTEGER, StandKey INTEGER, EventKey INTEGER, Forest TEXT, Cpt INTEGER, Stand TEXT, "
                    + "Species TEXT, EstYear INTEGER, Init_SPH INTEGER, Start TEXT, Finish TEXT, Operation TEXT, Completion TEXT, "
                    + "Class TEXT, SubClass TEXT, Age REAL, Actual TEXT, JobNumber TEXT, Pruned_SPH REAL, Pruned_Ht REAL, "
                    + "Max_Branch REAL, DOS REAL, DBH REAL, BA REAL, MCH REAL, MTH REAL, SPH REAL, NSAatDate REAL, OpArea REAL, "
                    + "Crew TEXT, EL_ID TEXT, ELLatitude TEXT, ELLongitude TEXT, ELEasting REAL, ELNorthing REAL, ELSource TEXT", ops);

            rows = new ArrayList<>();
            for (int i = 0; i < PATCHES.length; i++) {
                Object[] p = PATCHES[i];
                Object[] s = stand((Integer) p[1]);
                double x = ((Integer) p[3] + (Integer) p[5]) / 2.0, y = ((Integer) p[4] + (Integer) p[6]) / 2.0;
                String[] ll = latLon(x, y);
                String cls = (String) p[7];
                String type = cls.equals("A") ? "PL" : cls.equals("N") ? "NP" : "LB";
                String typeName = cls.equals("A") ? "Planted" : cls.equals("N") ? "Non-productive" : "Landbank";
                boolean estab = (Boolean) s[8];
                double area = rectArea(p, 3);
                rows.add(new Object[]{100 + i, p[0], p[1], s[1], s[1].equals("TUI") ? "Tui Forest" : "Kea Forest", s[2], p[2],
                    type, typeName, cls, r2(area), r2(cls.equals("A") ? area * 0.95 : 0), 28.5 + i % 3, 24.0, 30.0,
                    ll[0], ll[1], x, y, (int) Math.round(elevation(x, y)),
                    s[1] + "/" + s[2] + "/" + s[3], estab ? "GF25 2009/" + (40 + i) : "",
                    estab ? "Bare root" : "", estab ? "Seedling" : "", estab ? "Replant" : "", estab ? "Hand" : ""});
            }
            table(c, "Patch", "PatchKey INTEGER, P_GisKey TEXT, P_CurrentStandKey INTEGER, Forest TEXT, ForestName TEXT, "
                    + "Compartment TEXT, PatchNumber INTEGER, PatchTypeCode TEXT, PatchTypeName TEXT, PatchClassCode TEXT, "
                    + "P_CurrentArea REAL, P_CurrentNSA REAL, SiteIndex REAL, PRadSI REAL, Index300 REAL, Latitude TEXT, "
                    + "Longitude TEXT, Easting REAL, Northing REAL, Altitude INTEGER, StandID TEXT, Seedlot TEXT, "
                    + "PlantingStock TEXT, StockType TEXT, EstabType TEXT, EstabMethod TEXT", rows);

            rows = new ArrayList<>();
            for (Object[] st : SETTINGS) {
                double[] el = {(Integer) st[4] + 50, (Integer) st[5] + 50};
                String[] ll = latLon(el[0], el[1]);
                boolean hasEl = !st[10].equals(""), yield = (Boolean) st[11];
                for (int k : (int[]) st[9]) {
                    Object[] s = stand(k);
                    double area = 0, inSetting = 0;
                    for (Object[] p : PATCHES)
                        if ((Integer) p[1] == k) {
                            area += rectArea(p, 3);
                            inSetting += overlap(p, st);
                        }
                    rows.add(new Object[]{rows.size() + 1, date(1, 5, 2024), st[8], st[0], st[1], st[2], st[3],
                        date(1, 9, 2024), date(30, 11, 2024), "Planned", "S" + st[8], "Built", "Crew A",
                        "Ground", "Clearfell", "Skidder", k, Integer.parseInt((String) s[2]), s[3], s[4], 420, r2(area), 560.0,
                        r2(inSetting), r2(inSetting / 3), date(15, 10, 2024), "Crew A", r2(inSetting - inSetting / 3),
                        yield ? date(1, 6, 2023) : "", yield ? 28.0 : 0.0, yield ? 400.0 : 0.0, yield ? 1.9 : 0.0,
                        yield ? 32.0 : 0.0, yield ? 640.0 : 0.0, yield ? "Pruned=115.0;S1=220.5;Pulp=80.0" : null,
                        hasEl ? "EL-" + st[8] : "", hasEl ? el[1] : null, hasEl ? el[0] : null,
                        hasEl ? ll[0] : "", hasEl ? ll[1] : "", st[10]});
                }
            }
            table(c, "HarvestStands", "ID INTEGER, SnapshotDate TEXT, SettingKey INTEGER, Forest TEXT, Block TEXT, "
                    + "HarvestArea TEXT, Setting TEXT, Planned_Start TEXT, Planned_Finish TEXT, Status TEXT, Skid TEXT, "
                    + "SkidStatus TEXT, AssignedCrew TEXT, SettingType TEXT, Operation TEXT, Method TEXT, StandKey INTEGER, "
                    + "Compartment INTEGER, Stand TEXT, Crop TEXT, SPH INTEGER, Area REAL, Yield REAL, AreaInSetting REAL, "
                    + "Area_Cut REAL, Cut_Date TEXT, Crew TEXT, AreaStanding REAL, YieldDate TEXT, YieldAge REAL, YieldSPH REAL, "
                    + "YieldPieceSize REAL, YieldMTH REAL, YieldTRV REAL, YieldProducts TEXT, EL_ID TEXT, ELNorthing REAL, "
                    + "ELEasting REAL, ELLatitude TEXT, ELLongitude TEXT, ELSource TEXT", rows);

            rows = new ArrayList<>();
            List<Object[]> classes = new ArrayList<>();
            for (int i = 0; i < NOTE_TYPES.length; i++) {
                rows.add(new Object[]{i + 1, NOTE_TYPES[i][0]});
                classes.add(new Object[]{i + 1, NOTE_TYPES[i][1], NOTE_TYPES[i][2]});
                classes.add(new Object[]{i + 1, NOTE_TYPES[i][3], NOTE_TYPES[i][4]});
            }
            table(c, "EventType", "EventTypeKey INTEGER, Name TEXT", rows);
            table(c, "EventTypeClasses", "EventTypeKey INTEGER, EventClassCode TEXT, Description TEXT", classes);
            c.commit();
            c.setAutoCommit(true);
            try (Statement st = c.createStatement()) {
                st.execute("PRAGMA user_version = 1");
            }
        }
    }

    /** Creates a table from its column list and inserts the rows (one value per column). */
    private static void table(Connection c, String name, String columns, List<Object[]> rows) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + name + " (" + columns + ")");
        }
        int n = columns.split(",").length;
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + name + " VALUES (" + "?, ".repeat(n - 1) + "?)")) {
            for (Object[] r : rows) {
                if (r.length != n)
                    throw new IllegalStateException(name + ": " + r.length + " values for " + n + " columns");
                for (int i = 0; i < n; i++)
                    ps.setObject(i + 1, r[i]);
                ps.executeUpdate();
            }
        }
    }

    private static Object[] stand(int key) {
        for (Object[] s : STANDS)
            if ((Integer) s[0] == key)
                return s;
        throw new IllegalArgumentException("stand " + key);
    }

    /** A stand's location (whole metres): the centre of its first patch. */
    private static double[] standPoint(int key) {
        for (Object[] p : PATCHES)
            if ((Integer) p[1] == key)
                return new double[]{((Integer) p[3] + (Integer) p[5]) / 2, ((Integer) p[4] + (Integer) p[6]) / 2};
        throw new IllegalArgumentException("stand " + key);
    }

    // ---------------------------------------------------------------------------------- shapes

    private static void writeShapes(File f) throws Exception {
        Properties props = new Properties();
        props.setProperty("enable_load_extension", "true");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath(), props);
             Statement st = c.createStatement()) {
            st.execute("SELECT load_extension('mod_spatialite')");
            st.execute("SELECT InitSpatialMetadata(1, 'NONE')");
            st.execute("SELECT InsertEpsgSrid(" + WKID + ")");
            c.setAutoCommit(false);
            st.execute("CREATE TABLE Patches (LinkKey TEXT)");
            st.execute("CREATE TABLE Settings (Forest TEXT, Block TEXT, HarvestArea TEXT, Setting TEXT)");
            for (String t : new String[]{"Patches", "Settings"}) {
                st.execute("SELECT AddGeometryColumn('" + t + "', 'Shape', " + WKID + ", 'POLYGON', 'XY')");
                st.execute("SELECT CreateSpatialIndex('" + t + "', 'Shape')");
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO Patches (LinkKey, Shape) VALUES (?, GeomFromText(?, " + WKID + "))")) {
                for (Object[] p : PATCHES) {
                    ps.setString(1, (String) p[0]);
                    ps.setString(2, wkt(p, 3));
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO Settings (Forest, Block, HarvestArea, Setting, Shape) "
                    + "VALUES (?, ?, ?, ?, GeomFromText(?, " + WKID + "))")) {
                for (Object[] s : SETTINGS) {
                    for (int i = 0; i < 4; i++)
                        ps.setString(i + 1, (String) s[i]);
                    ps.setString(5, wkt(s, 4));
                    ps.executeUpdate();
                }
            }
            c.commit();
        }
    }

    /** Stand-in geodatabase (plain SQLite, WKT shapes): patches, settings and a table without geometry. */
    private static void writeGeodatabase(File f) throws Exception {
        // A Runtime geodatabase is also a SQLite file, but it stores shapes as binary geometry
        // rather than as WKT text.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath())) {
            c.setAutoCommit(false);
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[]{PATCH_TABLE, "Patches", "POLYGON", WKID});
            rows.add(new Object[]{SETTING_TABLE, "Settings", "POLYGON", WKID});
            rows.add(new Object[]{"STAND_INFO", "Stand info", null, null});
            table(c, "GDB_FeatureTables", "TableName TEXT PRIMARY KEY, LayerName TEXT, GeometryType TEXT, WKID INTEGER", rows);
            rows = new ArrayList<>();
            for (int i = 0; i < PATCHES.length; i++) {
                Object[] s = stand((Integer) PATCHES[i][1]);
                rows.add(new Object[]{i + 1, PATCHES[i][0], s[1] + "/" + s[2] + "/" + s[3], wkt(PATCHES[i], 3)});
            }
            table(c, PATCH_TABLE, "OBJECTID INTEGER PRIMARY KEY, LinkKey TEXT, Label TEXT, SHAPE TEXT", rows);
            rows = new ArrayList<>();
            for (int i = 0; i < SETTINGS.length; i++) {
                Object[] s = SETTINGS[i];
                rows.add(new Object[]{i + 1, s[0], s[1], s[2], s[3], wkt(s, 4)});
            }
            table(c, SETTING_TABLE, "OBJECTID INTEGER PRIMARY KEY, Forest TEXT, Block TEXT, HarvestArea TEXT, Setting TEXT, SHAPE TEXT", rows);
            rows = new ArrayList<>();
            for (int i = 0; i < STANDS.length; i++)
                rows.add(new Object[]{i + 1, STANDS[i][0], STANDS[i][4], null});
            table(c, "STAND_INFO", "OBJECTID INTEGER PRIMARY KEY, StandKey INTEGER, Species TEXT, SHAPE TEXT", rows);
            c.commit();
        }
    }

    /** WKT polygon of the rectangle held at row[i..i+3] (xmin, ymin, xmax, ymax), ring clockwise. */
    private static String wkt(Object[] row, int i) {
        Object x0 = row[i], y0 = row[i + 1], x1 = row[i + 2], y1 = row[i + 3];
        return "POLYGON((" + x0 + " " + y0 + ", " + x0 + " " + y1 + ", " + x1 + " " + y1 + ", "
                + x1 + " " + y0 + ", " + x0 + " " + y0 + "))";
    }

    private static double rectArea(Object[] row, int i) {
        return ((Integer) row[i + 2] - (Integer) row[i]) * (double) ((Integer) row[i + 3] - (Integer) row[i + 1]) / 10000;
    }

    /** Area in hectares shared by a patch row (rectangle at 3) and a setting row (rectangle at 4). */
    private static double overlap(Object[] p, Object[] s) {
        double w = Math.min((Integer) p[5], (Integer) s[6]) - Math.max((Integer) p[3], (Integer) s[4]);
        double h = Math.min((Integer) p[6], (Integer) s[7]) - Math.max((Integer) p[4], (Integer) s[5]);
        return w > 0 && h > 0 ? w * h / 10000 : 0;
    }

    // ---------------------------------------------------------------------------------- rasters

    /** Terrain of the sample area in metres: a hill of 500 m at HILL_X, HILL_Y on a 200 m plain. */
    public static double elevation(double x, double y) {
        double dx = x - HILL_X, dy = y - HILL_Y;
        return 200 + 300 * Math.exp(-(dx * dx + dy * dy) / (2 * 700.0 * 700.0));
    }

    /** DEM raster (cell value v = elevation*8 at the cell centre as bytes v/256, v%256) and its .xml. */
    private static void writeDem(File f) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            for (int row = 0; row < DEM_ROWS; row++)
                for (int col = 0; col < DEM_COLS; col++) {
                    int v = (int) Math.round(elevation(DEM_LEFT + (col + 0.5) * DEM_CELL, DEM_TOP - (row + 0.5) * DEM_CELL) * 8);
                    out.writeByte(v / 256);
                    out.writeByte(v % 256);
                }
        }
        write(new File(f.getPath() + ".xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RasterProperties>\n"
                + "  <ColumnCount>" + DEM_COLS + "</ColumnCount><RowCount>" + DEM_ROWS + "</RowCount><CellSize>" + DEM_CELL + "</CellSize>\n"
                + "  <TopLeftX>" + DEM_LEFT + "</TopLeftX><TopLeftY>" + DEM_TOP + "</TopLeftY>\n"
                + "  <BottomRightX>" + (DEM_LEFT + DEM_COLS * DEM_CELL) + "</BottomRightX><BottomRightY>"
                + (DEM_TOP - DEM_ROWS * DEM_CELL) + "</BottomRightY>\n</RasterProperties>\n");
    }

    /** Stand-in tile package: a properties file with its name and full extent. */
    private static void tpk(File f, String name, double xmin, double ymin, double xmax, double ymax) throws Exception {
        // The file is plain text in java.util.Properties form, whereas a real ArcGIS tile package
        // (.tpk) is an archive that holds a cache of map tiles, so only the name, WKID and extent
        // that this file carries can be read from it.
        write(f, "name=" + name + "\nwkid=" + WKID + "\nxmin=" + xmin + "\nymin=" + ymin + "\nxmax=" + xmax + "\nymax=" + ymax + "\n");
    }

    // ---------------------------------------------------------------------------------- helpers

    /**
     * NZTM 2000 (GRS80 transverse Mercator, central meridian 173, scale 0.9996, false easting
     * 1,600,000, false northing 10,000,000) to WGS84 latitude and longitude as decimal-degree text
     * (series inversion, well under a metre here).
     */
    static String[] latLon(double x, double y) {
        double a = 6378137, f = 1 / 298.257222101, e2 = f * (2 - f), ep2 = e2 / (1 - e2), k0 = 0.9996;
        double mu = (y - 10000000) / k0 / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        double p = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + 151 * Math.pow(e1, 3) / 96 * Math.sin(6 * mu) + 1097 * Math.pow(e1, 4) / 512 * Math.sin(8 * mu);
        double s = Math.sin(p), c = Math.cos(p), t = s * s / (c * c), cc = ep2 * c * c;
        double n = a / Math.sqrt(1 - e2 * s * s), r = a * (1 - e2) / Math.pow(1 - e2 * s * s, 1.5);
        double d = (x - 1600000) / (n * k0);
        double lat = p - n * s / c / r * (d * d / 2 - (5 + 3 * t + 10 * cc - 4 * cc * cc - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t + 298 * cc + 45 * t * t - 252 * ep2 - 3 * cc * cc) * Math.pow(d, 6) / 720);
        double lon = (d - (1 + 2 * t + cc) * Math.pow(d, 3) / 6
                + (5 - 2 * cc + 28 * t - 3 * cc * cc + 8 * ep2 + 24 * t * t) * Math.pow(d, 5) / 120) / c;
        return new String[]{String.format(Locale.ROOT, "%.6f", Math.toDegrees(lat)),
                String.format(Locale.ROOT, "%.6f", 173 + Math.toDegrees(lon))};
    }

    /** Date text as the records database holds it (d/MM/yyyy). */
    private static String date(int day, int month, int year) {
        return String.format(Locale.ROOT, "%d/%02d/%d", day, month, year);
    }

    private static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        f.delete();
    }
}
