/*
 * Keeps in a local SQLite-style table the achievement ids unlocked on this device whose server
 * unlock has not been confirmed, and turns them into the comma list the achievement requests send.
 */
package com.jalvedex.social;

import com.jalvedex.game.database.Database;
import com.jalvedex.utils.LogUtils;

public class SocialAchievementDatabase extends Database {
    public SocialAchievementDatabase(String path) {
        super(path, null);
    }

    @Override
    protected void createInitialTables() {
        super.createInitialTables();
        // The column has no key or unique rule, so adding an id twice stores two rows and
        // stringList repeats it.
        createTable("create table if not exists unlocked_achievement (aid integer)");
    }
    
    public String stringList() {
        // Rows come back sorted by id; for rows 7 and 3 the result is "3,7", with no trailing
        // comma.
        Object[][] array = newQueryResult("select aid from unlocked_achievement order by aid", null);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            list.append(array[i][0]);
            if (i != array.length-1) list.append(",");
        }
        return list.toString();
    }
    
    public boolean clearAchievements() {
        long startAt = System.currentTimeMillis();
        boolean b = update("delete from unlocked_achievement");
        LogUtils.d("clear achievements time: %d", System.currentTimeMillis() - startAt);
        return b;
    }
    
    public boolean addAchievement(int aid) {
        long startAt = System.currentTimeMillis();
        boolean b = update("insert into unlocked_achievement (aid) values (?)", aid);
        LogUtils.d("add achievement time: %d", System.currentTimeMillis() - startAt);
        return b;
    }
    
    public boolean deleteAchievement(int id) {
        long startAt = System.currentTimeMillis();
        // Removes every row with this id, duplicates included.
        boolean b = update("delete from unlocked_achievement where aid=(?)", id);
        LogUtils.d("deleteachivement time: %d", System.currentTimeMillis() - startAt);
        return b;
    }
}
