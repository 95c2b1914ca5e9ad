/*
 * Keeps four SQLite tables in recipes.db: server responses keyed by address, favourite recipes
 * keyed by recipe id, shopping list ingredients in insertion order, and video bookmarks keyed by
 * their address. The query methods open readableDatabase or writableDatabase themselves, so
 * callers need no open step, and every cursor is closed by use. The count helpers let callers test
 * for a row before reading or updating it, as storeFresh and loadPage do for offlinestore.
 * Favourites, offlinestore and bookmarks overwrite a repeated key, while the shopping list keeps
 * duplicates.
 */
package com.melvonex.breakfastrecipes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local store: cached server responses (offlinestore), favourite recipes, the shopping
 * list and bookmarked videos.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs only when the database file is first created. favorites.id is the recipe id, so adding
     * a recipe twice replaces it, while shoppinglist has its own _id so repeated ingredients are
     * all kept and their order can be read back.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE offlinestore (url TEXT PRIMARY KEY, response TEXT)")
        db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY, name TEXT, imageurl TEXT, duration TEXT, ingredients TEXT, directions TEXT, servings TEXT, calories TEXT, nutritionalfacts TEXT)")
        db.execSQL("CREATE TABLE shoppinglist (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, title TEXT, ingredient TEXT)")
        db.execSQL("CREATE TABLE videobookmarks (storyurl TEXT PRIMARY KEY, storyimgurl TEXT, auther TEXT, autherimg TEXT, storytitle TEXT, storydesc TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * A COUNT(*) query yields exactly one row, so moveToFirst is not checked before reading column
     * 0.
     */
    private fun count(sql: String, vararg args: String): Int {
        readableDatabase.rawQuery(sql, args).use { cursor ->
            cursor.moveToFirst()
            return cursor.getInt(0)
        }
    }

    // offlinestore: the last response of each address, shown first while the fresh one loads
    fun responseCountOfflinestore(url: String): Int =
        count("SELECT COUNT(*) FROM offlinestore WHERE url = ?", url)

    /**
     * Gives the empty string when the address has no row, so callers check
     * responseCountOfflinestore first to tell a missing copy from an empty response.
     */
    fun getResponseOfflinestore(url: String): String {
        readableDatabase.rawQuery("SELECT response FROM offlinestore WHERE url = ?", arrayOf(url)).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else ""
        }
    }

    /**
     * CONFLICT_REPLACE swaps out an existing row with the same url instead of failing on the
     * primary key.
     */
    fun addOfflinestore(url: String, response: String) {
        val values = ContentValues()
        values.put("url", url)
        values.put("response", response)
        writableDatabase.insertWithOnConflict("offlinestore", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Changes only an existing row; for an unknown address nothing is written, which is why
     * storeFresh calls addOfflinestore in that case.
     */
    fun updateResponseOfflinestore(url: String, response: String) {
        val values = ContentValues()
        values.put("response", response)
        writableDatabase.update("offlinestore", values, "url = ?", arrayOf(url))
    }

    // favourites
    fun getFavoriteCount(id: Int): Int =
        count("SELECT COUNT(*) FROM favorites WHERE id = ?", id.toString())

    /**
     * Replaces any favourite with the same id, so saving a recipe twice leaves one row holding the
     * latest values.
     */
    fun addFavoriteRecipe(id: Int, name: String, imageurl: String, duration: String, ingredients: String,
                          directions: String, servings: String, calories: String, nutritionalfacts: String) {
        val values = ContentValues()
        values.put("id", id)
        values.put("name", name)
        values.put("imageurl", imageurl)
        values.put("duration", duration)
        values.put("ingredients", ingredients)
        values.put("directions", directions)
        values.put("servings", servings)
        values.put("calories", calories)
        values.put("nutritionalfacts", nutritionalfacts)
        writableDatabase.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deleting an id that is not stored changes nothing.
     */
    fun deleteFavoriteRecipe(id: Int) {
        writableDatabase.delete("favorites", "id = ?", arrayOf(id.toString()))
    }

    /** The favourites, newest first, as grid items: picture, recipe id, [lang], duration. */
    fun getFavoriteRecipes(lang: String): ArrayList<ItemHomePersonal> {
        val list = ArrayList<ItemHomePersonal>()
        // Because id is declared INTEGER PRIMARY KEY it is the table's rowid, so ORDER BY rowid
        // DESC lists favourites by recipe id, highest first; e.g. ids 7 then 3 saved in that order
        // list as 7, 3. The id is read back as text for the card.
        readableDatabase.rawQuery("SELECT imageurl, id, duration FROM favorites ORDER BY rowid DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(ItemHomePersonal(cursor.getString(0), cursor.getString(1), lang, cursor.getString(2)))
            }
        }
        return list
    }

    // shopping list: ingredients grouped under the recipe (id, title) they came from
    fun addIngredient(id: String, title: String, ingredient: String) {
        val values = ContentValues()
        values.put("id", id)
        values.put("title", title)
        values.put("ingredient", ingredient)
        // Plain insert: the same ingredient added twice gives two rows, and getIngredients lists
        // both.
        writableDatabase.insert("shoppinglist", null, values)
    }

    fun getIngredientTitles(): ArrayList<ItemShoppinglistTitleData> {
        val list = ArrayList<ItemShoppinglistTitleData>()
        // One row per distinct (id, title) pair, ordered by the first ingredient stored under it,
        // so groups appear in the order they were started.
        readableDatabase.rawQuery("SELECT id, title FROM shoppinglist GROUP BY id, title ORDER BY MIN(_id)", null).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(ItemShoppinglistTitleData(cursor.getString(0), cursor.getString(1)))
            }
        }
        return list
    }

    fun getIngredients(id: String, title: String): ArrayList<String> {
        val list = ArrayList<String>()
        // Matches on both id and title, the pair getIngredientTitles groups by; ORDER BY _id
        // returns ingredients in the order they were added.
        readableDatabase.rawQuery("SELECT ingredient FROM shoppinglist WHERE id = ? AND title = ? ORDER BY _id", arrayOf(id, title)).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0))
            }
        }
        return list
    }

    // bookmarked videos
    fun getVideoBookmarksCount(url: String): Int =
        count("SELECT COUNT(*) FROM videobookmarks WHERE storyurl = ?", url)

    fun addVideoBookmark(storyurl: String, storyimgurl: String, auther: String, autherimg: String, storytitle: String, storydesc: String) {
        val values = ContentValues()
        values.put("storyurl", storyurl)
        values.put("storyimgurl", storyimgurl)
        values.put("auther", auther)
        values.put("autherimg", autherimg)
        values.put("storytitle", storytitle)
        values.put("storydesc", storydesc)
        // Replaces any bookmark with the same storyurl instead of failing on the primary key.
        writableDatabase.insertWithOnConflict("videobookmarks", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteVideoBookmark(url: String) {
        writableDatabase.delete("videobookmarks", "storyurl = ?", arrayOf(url))
    }

    fun getVideoBookmarks(): ArrayList<ItemVideoData> {
        val list = ArrayList<ItemVideoData>()
        // Columns are selected in ItemVideoData's constructor order, which differs from the
        // table's: auther and autherimg come last.
        readableDatabase.rawQuery("SELECT storyurl, storyimgurl, storytitle, storydesc, auther, autherimg FROM videobookmarks ORDER BY rowid DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(ItemVideoData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)))
            }
        }
        return list
    }

    companion object {
        const val DATABASE_NAME = "recipes.db"
        /**
         * Passed to SQLiteOpenHelper, which calls onUpgrade only when this number is higher than
         * the one stored in the file.
         */
        const val DATABASE_VERSION = 1
    }
}
