/*
 * Keeps a local SQLite store of exercises, the muscles each one works, programs, their workouts
 * and the ordered exercises inside each workout, and serves it to the rest of the app through
 * cursors and insert, update and delete calls. One shared instance from getHelper opens the
 * database; on first creation onCreate builds the five tables and fillDB seeds them from a bundled
 * JSON index. syncPrograms and syncExercises later merge bundled program JSON or downloaded
 * exercise JSON into existing rows, matching programs by remote_id and exercises by ex_id. Link
 * rows in exercises_muscles and workouts_exercises join the tables by row id, and deletes remove
 * those links before their parent rows.
 */
package se.cylanex.miniapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform helper so the framework calls onCreate, onUpgrade or onDowngrade when it
 * first opens the file and finds its stored version missing or different from DATABASE_VERSION.
 */
public class VTDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "vt.db";
    /**
     * Raising this runs onUpgrade for every step above the installed version; lowering it triggers
     * onDowngrade, which wipes all tables.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Single shared helper handed out by getHelper, so every caller works against the same open
     * database.
     */
    private static VTDatabase vtdb;
    /**
     * Context kept to read raw resources and the tool_id string; it is whatever the first
     * getHelper caller passed.
     */
    private Context mContext;
    
    static final String whereId = "_id = ?;";

    private VTDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Synchronized so two threads calling at once can't each build a helper; the context passed on
     * later calls is ignored once the instance exists.
     */
    public synchronized static VTDatabase getHelper(Context context) {
        if (vtdb == null)
            vtdb = new VTDatabase(context);

        return vtdb;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table creation and seeding share one transaction, so a failure leaves no half-built
        // schema for the next open.
        db.beginTransaction();
        try {
            // The downloaded column starts NULL for every row; in this class only
            // updateExerciseDownloaded sets it, and getExercises shows only rows where it is 1.
            db.execSQL("CREATE TABLE exercises (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,video TEXT, thumb TEXT,ex_id TEXT,extype TEXT,downloaded INTEGER);");
            db.execSQL("CREATE TABLE exercises_muscles (_id INTEGER PRIMARY KEY AUTOINCREMENT,exercise_id INTEGER,muscle_id INTEGER);");
            db.execSQL("CREATE TABLE programs (_id INTEGER PRIMARY KEY AUTOINCREMENT,editable INTEGER,instructions TEXT,name TEXT,remote_id INTEGER);");
            db.execSQL("CREATE TABLE workouts (_id INTEGER PRIMARY KEY AUTOINCREMENT,program_id INTEGER,name TEXT,timer_type TEXT,time INTEGER,reps INTEGER,rest INTEGER,sets INTEGER,rounds INTEGER);");
            db.execSQL("CREATE TABLE workouts_exercises (_id INTEGER PRIMARY KEY AUTOINCREMENT,workout_id INTEGER,exercise_id INTEGER,sort_order INTEGER);");
            // fillDB opens its own nested transaction; if that one ends without being marked
            // successful, the platform rolls back this outer one as well, tables included.
            fillDB(db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }
    
    /**
     * Merges the bundled programs resource into the programs and workouts tables: older bundled
     * programs are dropped, programs found by remote_id are updated in place with their workouts
     * rebuilt, and new ones are inserted. Nothing here runs in one transaction, so a JSONException
     * partway leaves the programs already processed written and skips the rest.
     */
    public void syncPrograms() {
        JSONObject json = loadJSON(R.raw.programs);
        try {
            if (json.has("programs")) {
                SQLiteDatabase db = getWritableDatabase();
                
                // Remove bundled programs that have no remote id
                Cursor progs = db.rawQuery("SELECT * FROM programs WHERE editable=0 AND remote_id IS NULL", null);
                // Rows added before the remote_id column existed hold NULL there, while addProgram
                // in this class always writes a value, so this selects only those older
                // non-editable programs.
                if (progs.moveToFirst()) {
                    do {
                        deleteProgram(progs.getLong(progs.getColumnIndex("_id")));
                    } while (progs.moveToNext());
                }
                progs.close();

                JSONArray pa = json.getJSONArray("programs");
                final String name = "name";
                final String instructions = "instruction";
                final String editable = "editable";
                final String remote_id = "remote_id";
                final String workouts = "workouts";
                final String exercises = "exercises";
                for (int i = 0; i < pa.length(); i++) {
                    JSONObject node = pa.getJSONObject(i);
                    String programName = node.getString(name);
                    String programInstructions = node.getString(instructions);
                    int programEditable = node.getInt(editable);
                    long remoteId = node.getLong(remote_id);
                    long pId;
                    // remoteId comes from getLong, so concatenating it into the SQL yields a plain
                    // number.
                    String prgByRid = "SELECT * FROM programs WHERE remote_id=" + remoteId;
                    Cursor pc = db.rawQuery(prgByRid, null);
                    // An existing program keeps its _id, so references to it stay valid; its
                    // workouts are deleted and recreated from the JSON below rather than compared
                    // one by one.
                    if (pc.moveToFirst()) {
                        pId = pc.getLong(pc.getColumnIndex("_id"));
                        ContentValues cv = new ContentValues();
                        cv.put("name", programName);
                        cv.put("editable", programEditable);
                        cv.put("instructions", programInstructions);
                        cv.put("remote_id", remoteId);
                        db.update("programs", cv, "_id = " + pId + ";", null);
                        
                        // The cast narrows pId to int; each workout found here is deleted along
                        // with its workouts_exercises links.
                        Cursor workC = getWorkoutsForProgram((int)pId);
                        if (workC.moveToFirst()) {
                            int idCol = workC.getColumnIndex("_id");
                            do {
                                deleteWorkout(workC.getLong(idCol));
                            } while (workC.moveToNext());
                        }
                        workC.close();
                    }
                    else 
                        pId = addProgram(db, programName, programInstructions, programEditable, remoteId);
                    pc.close();

                    if (node.has(workouts)) {
                        // Maps each exercise's ex_id string to its row _id so the JSON exercise
                        // references can become workouts_exercises rows; rebuilt from the whole
                        // exercises table for every program that has workouts.
                        HashMap<String, Long> exidToId = new HashMap<String, Long>();
                        Cursor exC = getAllExercises();
                        if (exC.moveToFirst()) {
                            int idCol = exC.getColumnIndex("_id");
                            int exIdCol = exC.getColumnIndex("ex_id");
                            do {
                                exidToId.put(exC.getString(exIdCol), exC.getLong(idCol));
                            } while (exC.moveToNext());                            
                        }
                        exC.close();
                        
                        JSONArray wa = node.getJSONArray(workouts);
                        int wlen = wa.length();
                        for(int iw = 0; iw<wlen; iw ++) {
                            JSONObject wnode = wa.getJSONObject(iw);
                            String wname = wnode.getString(name);
                            // Unlike fillDB, synced workouts carry their timer settings; a missing
                            // key among these throws and ends the whole sync.
                            ContentValues values = new ContentValues();
                            values.put("name", wname);
                            values.put("program_id", pId);
                            values.put("timer_type", wnode.getString("timer_type"));
                            values.put("time", wnode.getInt("time"));
                            values.put("reps", wnode.getInt("reps"));
                            values.put("rest", wnode.getInt("rest"));
                            values.put("sets", wnode.getInt("sets"));
                            values.put("rounds", wnode.getInt("rounds"));
                            long wid = addWorkout(db, values);
                            if (wnode.has(exercises)) {
                                JSONArray wea = wnode.getJSONArray(exercises);
                                int wel = wea.length();
                                // Exercises are appended in array order to a freshly inserted
                                // workout, so addExerciseToWorkout assigns sort_order 1, 2, 3 and
                                // so on.
                                for(int wei = 0; wei<wel; wei++) {
                                    String wexid = wea.getString(wei);
                                    long eid = exidToId.get(wexid);
                                    addExerciseToWorkout(db, wid, eid); 
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Seeds a new database from the bundled index resource: every exercise with its muscle links
     * first, then, if present, programs with their workouts and exercise lists. Exercises must go
     * in first because workouts refer to them by ex_id through exidToId.
     */
    private void fillDB(SQLiteDatabase db)
    {
        db.beginTransaction();
        JSONObject json = loadJSON(R.raw.index);
        try {
            JSONArray eo = json.getJSONArray("exercises");
            HashMap<String, Long> exidToId = new HashMap<String, Long>();
            int len = eo.length();
            for (int i = 0; i < len; i++)
            {
                JSONObject node = eo.getJSONObject(i);
                String name = node.getString("name");
                final String video = node.getString("video").replaceAll(".*/", "");
                // Drops the first /thumbnail and then the directory part, so img/ex1/thumbnail.jpg
                // becomes img/ex1.jpg and then ex1.jpg.
                final String thumb = node.getString("thumbnail").replaceFirst("/thumbnail", "").replaceAll(".*/", "");
                final String exid = node.getString("id");
                final String extype = node.getString("extype");
                JSONArray ms = node.getJSONArray("muscles");
                long[] muscles = new long[ms.length()];
                for (int j = 0; j < ms.length(); j++)
                {
                    String mname = ms.getString(j);
                    // Muscle ids are positions in VTApplication.muscleNames; a name not in that
                    // list gives -1, which addExercise then skips.
                    muscles[j] = VTApplication.muscleNames.indexOf(mname);
                }
                long eid = addExercise(db, name, video, thumb, exid, extype, muscles);
                exidToId.put(exid, eid);
            }

            if (json.has("programs")) {
                JSONArray pa = json.getJSONArray("programs");
                final String name = "name";
                final String instructions = "instruction";
                final String editable = "editable";
                final String workouts = "workouts";
                final String exercises = "exercises";
                for (int i = 0; i < pa.length(); i++) {
                    JSONObject node = pa.getJSONObject(i);
                    String programName = node.getString(name);
                    String programInstructions = node.getString(instructions);
                    int programEditable = node.getInt(editable);
                    // Seeded programs get remote_id 0, not NULL, so the cleanup query in
                    // syncPrograms does not select them.
                    long pId = addProgram(db, programName, programInstructions, programEditable, 0);
                    if (node.has(workouts)) {
                        JSONArray wa = node.getJSONArray(workouts);
                        int wlen = wa.length();
                        for(int iw = 0; iw<wlen; iw ++) {
                            JSONObject wnode = wa.getJSONObject(iw);
                            String wname = wnode.getString(name);
                            // Seeded workouts get only name and program_id; their timer columns
                            // stay NULL.
                            long wid = addWorkout(db, wname, pId);
                            if (wnode.has(exercises)) {
                                JSONArray wea = wnode.getJSONArray(exercises);
                                int wel = wea.length();
                                for(int wei = 0; wei<wel; wei++) {
                                    String wexid = wea.getString(wei);
                                    long eid = exidToId.get(wexid);
                                    addExerciseToWorkout(db, wid, eid); 
                                }
                            }
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Registers downloaded exercises and returns a map from each accepted exercise's ex_id to its
     * row _id, whether the row already existed or was just inserted. Returns null when the JSON
     * has no exercises key or that value isn't an array. Existing rows are looked up by ex_id and
     * left unchanged.
     */
    public HashMap<String, Long> syncExercises(JSONObject json) {
        if (json.has("exercises")) {
            // tool_id is a string resource; only exercises whose first listed tool matches it,
            // ignoring case, are kept.
            String tool_id = mContext.getResources().getString(R.string.tool_id);
            SQLiteDatabase db = getWritableDatabase();
            JSONArray eo;
            try {
                eo = json.getJSONArray("exercises");
                HashMap<String, Long> map = new HashMap<String, Long>();
                int len = eo.length();
                for (int i = 0; i < len; i++)
                {
                    try {
                        JSONObject node = eo.getJSONObject(i);
                        final String name = node.getString("name");
                        final String video = node.getString("video").replaceAll(".*/", "");
                        final String thumb = node.getString("thumbnail").replaceFirst("/thumbnail", "").replaceAll(".*/", "");
                        final String exid = node.getString("id");
                        final String extype = node.getString("extype");
                        JSONArray tools = node.getJSONArray("tools");
                        // Exercises with an empty tools array are skipped; only the first tool is
                        // checked.
                        if (tools.length() != 0) {
                            String tool = tools.getString(0);
                            boolean premium = node.getBoolean("premium");
                            // Premium exercises whose first tool is exactly kroppsovningar are
                            // skipped before the tool_id match.
                            if (!(premium && "kroppsovningar".equals(tool))) {
                                if (tool.equalsIgnoreCase(tool_id)) {
                                    JSONArray ms = node.getJSONArray("muscles");
                                    long[] muscles = new long[ms.length()];
                                    for (int j = 0; j < ms.length(); j++)
                                    {
                                        String mname = ms.getString(j);
                                        muscles[j] = VTApplication.muscleNames.indexOf(mname);
                                    }
                                    // getReadableDatabase hands back the same open database, so
                                    // this lookup sees rows inserted earlier in this loop and a
                                    // repeated ex_id in one payload is mapped rather than inserted
                                    // twice.
                                    Cursor ec = getExercise(exid);
                                    if (ec.moveToFirst()) {
                                        long eid = ec.getLong(ec.getColumnIndex("_id"));
                                        map.put(exid, eid);
                                    } else {
                                        map.put(exid, addExercise(db, name, video, thumb, exid, extype, muscles));
                                    }
                                    ec.close();
                                }
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        //catch for getting json objects
                    }
                }
                return map;
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Applies each schema step whose version is above oldVersion, in order, so a database at
     * version 1 gets all three steps and one at 3 only the downloaded column. Added columns are
     * NULL in existing rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 2) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE workouts ADD COLUMN timer_type text;");
                db.execSQL("ALTER TABLE workouts ADD COLUMN time INTEGER;");
                db.execSQL("ALTER TABLE workouts ADD COLUMN reps INTEGER;");
                db.execSQL("ALTER TABLE workouts ADD COLUMN rest INTEGER;");
                db.execSQL("ALTER TABLE workouts ADD COLUMN sets INTEGER;");
                db.execSQL("ALTER TABLE workouts ADD COLUMN rounds INTEGER;");
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 3) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE programs ADD COLUMN remote_id INTEGER;");
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 4) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE exercises ADD COLUMN downloaded INTEGER;");
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Going to an older version drops all five tables and rebuilds and reseeds them through
     * onCreate, so user programs and workouts are lost.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS exercises");
        db.execSQL("DROP TABLE IF EXISTS exercises_muscles");
        db.execSQL("DROP TABLE IF EXISTS programs");
        db.execSQL("DROP TABLE IF EXISTS workouts");
        db.execSQL("DROP TABLE IF EXISTS workouts_exercises");
        onCreate(db);
    }

    /**
     * Reads a raw resource as UTF-8 text in 1024-character chunks and parses it. A read error is
     * swallowed and whatever was read so far is parsed; a parse failure prints the trace and
     * returns null.
     */
    private JSONObject loadJSON(int resource)
    {
        JSONObject json = null;
        InputStream is = mContext.getResources().openRawResource(resource);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        }
        catch(Exception ex)
        {
        }finally {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        String jsonString = writer.toString();
        try {
            json = new JSONObject(jsonString);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }  

    public static final String QUERY_EXERCISES_FOR_MUSCLE = "SELECT exercises.* FROM exercises,exercises_muscles WHERE exercises._id = exercises_muscles.exercise_id AND exercises_muscles.muscle_id = ?;";
    public static final String QUERY_PROGRAMS = "SELECT * FROM programs";
    public static final String QUERY_WORKOUTS_FOR_PROGRAM = "SELECT workouts.* FROM workouts,programs WHERE workouts.program_id = programs._id and program_id = ?;";
    public static final String QUERY_ADD_PROGRAM = "INSERT INTO programs (name,instructions,editable) VALUES(?,?,?)";
    public static final String QUERY_EDITABLE_PROGRAMS = "SELECT * FROM programs WHERE editable=1";

    /**
     * Inserts one program row and returns its new _id, or -1 if the platform insert fails.
     */
    private long addProgram(SQLiteDatabase db, String name, String instructions, int editable, long remote_id)
    {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("instructions", instructions);
        cv.put("editable", editable);
        cv.put("remote_id", remote_id);
        return db.insert("programs", null, cv);
    }

    /**
     * Entry point for user-created programs: sends an analytics event with the name, then stores
     * empty instructions and remote_id 0.
     */
    public long addProgram(String name, boolean editable) {
        VTApplication.getGaTracker().send(MapBuilder.createEvent(
                "UserData",         
                "didCreateProgram",        
                name,               
                null)            
                .build());
        SQLiteDatabase db = getWritableDatabase();
        return addProgram(db, name, "", editable ? 1 : 0, 0);
    }

    /**
     * Inserts a workout with just a name and parent program; timer columns stay NULL.
     */
    private long addWorkout(SQLiteDatabase db, String name, long programId)
    {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("program_id", programId);
        return db.insert("workouts", null, cv);
    }    


    /**
     * Inserts a workout from prepared values, which lets syncPrograms include the timer settings.
     */
    private long addWorkout(SQLiteDatabase db, ContentValues cv)
    {
        return db.insert("workouts", null, cv);
    }

    /**
     * Sends an analytics event, then adds a workout to the given program and returns its _id.
     */
    public long addWorkout(String name, long programId) {
        VTApplication.getGaTracker().send(MapBuilder.createEvent(
                "UserData",         
                "didCreateWorkout",        
                name,               
                null)            
                .build());
        SQLiteDatabase db = getWritableDatabase();
        return addWorkout(db, name, programId);
    }

    /**
     * Appends an exercise to the end of a workout by reading the largest sort_order there and
     * using one more. With rows at 1, 2 and 3 the new row gets 4; with no rows MAX gives NULL,
     * which getInt reads as 0, so the first entry gets 1.
     */
    private long addExerciseToWorkout(SQLiteDatabase db, long workoutId, long exerciseId)
    {
        Cursor c = db.rawQuery("SELECT MAX(IFNULL(sort_order,0)) AS maxs FROM workouts_exercises WHERE workout_id = ?;", new String[]{String.valueOf(workoutId)});
        c.moveToFirst();
        int  max = c.getInt(c.getColumnIndex("maxs")) + 1;
        c.close();
        ContentValues cv = new ContentValues();
        cv.put("workout_id", workoutId);
        cv.put("exercise_id", exerciseId);
        cv.put("sort_order", max);
        return db.insert("workouts_exercises", null, cv);
    }

    /**
     * Appends the exercises in array order inside one transaction, so either all are added or
     * none; one analytics event is sent per exercise.
     */
    public void addExercisesToWorkout(long workoutId, Long[] exercises)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i =0; i< exercises.length; i++) {
                addExerciseToWorkout(db, workoutId, exercises[i]);
                VTApplication.getGaTracker().send(MapBuilder.createEvent(
                        "UserData",         
                        "didInsertExerciseIntoWorkout",        
                        null,              
                        null)            
                        .build());
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the exercise row and one exercises_muscles link per muscle id above 0, all in one
     * transaction, and returns the new _id. Ids of 0 or below, such as -1 for an unknown muscle
     * name, are not linked. Any exception is caught and leaves the transaction unmarked, so its
     * inserts roll back.
     */
    private long addExercise(SQLiteDatabase db, String name, String video, String thumb, String exId, String extype, long[] muscleIds)
    {	
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("extype", extype);
        cv.put("ex_id", exId);
        cv.put("thumb", thumb);
        cv.put("video", video);
        long result =  -1;
        db.beginTransaction();
        try {
            result = db.insert("exercises", null, cv);
            for(int i=0; i < muscleIds.length; i++)
            {
                long m = muscleIds[i];
                if (m>0) {
                    ContentValues mcv = new ContentValues();
                    mcv.put("muscle_id", m);
                    mcv.put("exercise_id", result);
                    db.insert("exercises_muscles", null, mcv);
                }
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
        }
        finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Looks up exercises by their ex_id string; the caller must close the cursor.
     */
    public Cursor getExercise(String exId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("select * from exercises where ex_id == ?;", new String[]{ exId });
    }

    /**
     * Every exercise, downloaded or not, sorted by name; syncPrograms uses it to map ex_id to _id.
     */
    public Cursor getAllExercises() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("exercises", null, null, null, null, null, "name");
    }

    /**
     * Only exercises marked downloaded = 1, sorted by name.
     */
    public Cursor getExercises() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("exercises", null, "downloaded = 1", null, null, null, "name");
    }
    
    /**
     * A muscleId below 1 means no muscle filter and falls back to all downloaded exercises;
     * otherwise the join through exercises_muscles keeps downloaded ones linked to that muscle,
     * sorted by name.
     */
    public Cursor getExercisesForMuscle(long muscleId) {
        if (muscleId < 1) {
            return getExercises();
        }
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT exercises.* FROM exercises,exercises_muscles WHERE exercises._id = exercises_muscles.exercise_id AND downloaded = 1 AND exercises_muscles.muscle_id = ? ORDER BY exercises.name", new String[]{ muscleId + ""});
    }

    public Cursor getPrograms() {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(QUERY_PROGRAMS, null);
    }

    /**
     * Joins programs so only workouts whose program row still exists are returned.
     */
    public Cursor getWorkoutsForProgram(int programId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(QUERY_WORKOUTS_FOR_PROGRAM, new String[]{ programId + ""});
    }	

    /**
     * Lists every workout and exercise pair of a program with both names; '0' as _id supplies the
     * _id column Android's CursorAdapter expects, with the same value on every row.
     */
    public Cursor getWorkoutsAndExercisesForProgram(int programId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("select '0' as _id,workouts.name as 'workouts_name', exercises.name as 'exercises_name', workouts_exercises.workout_id,workouts_exercises.exercise_id from workouts, workouts_exercises,exercises where exercises._id = exercise_id and workouts._id = workout_id and program_id = " + programId + ";", null);
    }

    public Cursor getWorkout(long workoutId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("select * from workouts where _id == ?;", new String[]{ workoutId + ""});
    }

    /**
     * Removes each workout of the program with its exercise links, then the program, all in one
     * transaction; the inner deleteWorkout transactions nest inside it.
     */
    public void deleteProgram(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor c = db.query("workouts", new String[]{ "_id"}, "program_id = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (c.moveToFirst()) {
                do {
                    deleteWorkout(db, c.getLong(c.getColumnIndex("_id")));
                }
                while (c.moveToNext());
            }
            c.close();
            db.delete("programs", "_id = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public void deleteWorkout(long id) {
        SQLiteDatabase db = getWritableDatabase();
        deleteWorkout(db, id);
    }

    /**
     * Links go before the workout row so no workouts_exercises row is left pointing at a deleted
     * workout.
     */
    private void deleteWorkout(SQLiteDatabase db, long id) {
        db.beginTransaction();
        try {
            db.delete("workouts_exercises", "workout_id = ?", new String[]{String.valueOf(id)});
            db.delete("workouts", "_id = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Removes one entry from a workout by its workouts_exercises _id; the remaining sort_order
     * values keep the gap.
     */
    public void deleteWorkoutsExercise(long workoutsExerciseId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("workouts_exercises", "_id = ?", new String[]{String.valueOf(workoutsExerciseId)});
    }

    /**
     * Rows carry the workouts_exercises _id, so the cursor's _id identifies the workout entry
     * rather than the exercise; rows come in sort_order.
     */
    public static String QUERY_EXERCISES_FOR_WORKOUT = "select workouts_exercises._id,exercises.name, exercises.video, exercises.thumb, exercises.downloaded, workouts_exercises.workout_id, workouts.name AS \"workouts_name\" ,workouts_exercises.exercise_id from workouts_exercises,exercises,workouts where exercises._id = exercise_id and workout_id = workouts._id and workout_id = ? ORDER BY sort_order ASC;";
    public Cursor getExercisesForWorkout(long workoutId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(QUERY_EXERCISES_FOR_WORKOUT, new String[]{ String.valueOf(workoutId) } );	
    }

    /**
     * mapping lists workouts_exercises _ids in the new display order, and position i gets
     * sort_order i+1. For 7, 3, 5, row 7 gets 1, row 3 gets 2 and row 5 gets 3; each row's
     * workout_id is also set to id.
     */
    public void updateSortOrderForWorkout(long id, long[] mapping) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < mapping.length; i++) {
                ContentValues values = new ContentValues();
                values.put("workout_id", id);
                values.put("sort_order", i+1);
                db.update("workouts_exercises",values,"_id = ?;", new String[]{ String.valueOf(mapping[i]) } );
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }
    
    /**
     * Sets the flag on rows whose video column equals the argument, the file name kept by the
     * regex in fillDB and syncExercises. The boolean is stored as 1 or 0, which matches the
     * downloaded = 1 test in getExercises.
     */
    public void updateExerciseDownloaded(String exid, boolean downloaded) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);
        db.update("exercises", values, "video = ?;", new String[]{ exid });
    }
}
