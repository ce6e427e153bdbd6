/*
 * Keeps route points in one SQLite table: save appends a row, getPoints reads a trip's rows back,
 * and clear deletes them. Each method opens the database and closes it with use when done.
 * Coordinates are stored as text, so "37.5" and "-121.0" come back exactly as saved.
 */
package database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import model.RoutePoint

/**
 * Keeps each trip's route points on the device until the route is uploaded.
 */
class TripStorage(context: Context) : SQLiteOpenHelper(context, "trip_storage.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE route_point (id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL, lat TEXT NOT NULL, lng TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun save(point: RoutePoint) {
        val values = ContentValues()
        values.put("trip_id", point.tripId)
        values.put("lat", point.lat)
        values.put("lng", point.lng)
        writableDatabase.use { it.insert("route_point", null, values) }
    }

    /**
     * The trip's points in the order they were saved.
     */
    fun getPoints(tripId: Int): List<RoutePoint> = readableDatabase.use { db ->
        db.rawQuery("SELECT lat, lng FROM route_point WHERE trip_id = ? ORDER BY id", arrayOf(tripId.toString())).use {
            val points = mutableListOf<RoutePoint>()
            // ORDER BY id gives insertion order, because id autoincrements; a trip with no rows
            // gives an empty list.
            while (it.moveToNext()) {
                points.add(RoutePoint(tripId, it.getString(0), it.getString(1)))
            }
            points
        }
    }

    fun clear(tripId: Int) {
        // Deletes only the given trip's rows; other trips' points stay.
        writableDatabase.use { it.delete("route_point", "trip_id = ?", arrayOf(tripId.toString())) }
    }
}
