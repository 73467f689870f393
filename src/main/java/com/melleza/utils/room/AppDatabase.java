/*
 * Room database exposing the notification DAO, kept as one lazily built instance for the process.
 */
package com.melleza.utils.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.NotificationDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract NotificationDao notificationDao();
    
    private static AppDatabase instance;

    /**
     * The first call builds the database; later calls return that instance and ignore the context
     * passed in.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context, AppDatabase.class, "philoid_db")
                    .c()
                    .e()
                    .build();
        }
        return instance;
    }
}
