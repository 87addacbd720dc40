package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This object represents a query object. First, it must be created use the query method from the Event object. Then, the setParameter method is used to set all the parameters if the query is prepared. The execute method is called to execute the query. The getNext method returns objects found, if any. The object found is then modified. If the updateCurrent method is called, the current object is changed. The deleteCurrent method
 * is used to delete the current object. Lastly, if any iterations are done, the iterator method is used. The "E" is the type of object persisted.
 */
public class EventQuery<E> {
    /** The first word "from" of a query, where it is cut to select only the row ID. */
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s");

    private Object currentId = null;

    private boolean hasIdKeys = false;

    private ResultSet resultSet;
    protected boolean closed = false;
    protected String sqlText;
    protected Event event;

    private PreparedStatement statement;


    private List ids;
    private int idCounter = 0;

    /**
     * This constructor leaves statement, ids and hasIdKeys unset, so only a subclass that
     * overrides execute, getNext and close can use it.
     */
    EventQuery(String sqlText, Event event) {
        this.sqlText = sqlText;
        this.event = event;
        if (!this.sqlText.trim().toUpperCase().startsWith("SELECT"))
            throw new XEPException("Not a query: " + sqlText);
    }

    EventQuery(String sqlText, CacheConnection jdbcConnection, Event event) {
        this.sqlText = sqlText;
        if (!this.sqlText.trim().toUpperCase().startsWith("SELECT"))
            throw new XEPException("Not a query: " + sqlText);
        this.event = event;

        this.ids = new ArrayList();
        try {
            // Rewrites the query to select only the row ID: everything after the first word "from"
            // is kept, plus the character following it. For example "select * from Person where
            // age > ?" becomes "SELECT %ID FROM Person where age > ?".
            Matcher from = FROM.matcher(this.sqlText);
            int index = from.find() ? from.start() : -1;
            index += 5;
            this.sqlText = "SELECT %ID FROM " + this.sqlText.substring(index);
            // Without an explicit ORDER BY, rows are returned in ID order so iteration is stable.
            if (this.sqlText.toUpperCase().contains(" ORDER BY") == false)
                this.sqlText = this.sqlText + " ORDER BY %ID";
            this.statement = jdbcConnection.prepareStatement(this.sqlText);

            // Tables with ID keys return a string ID; otherwise the ID is read as a long.
            if (this.event.persister.getIdKeys(this.event.clazz) != null)
                this.hasIdKeys = true;

        }
        catch (Exception e) {
            throw new XEPException(e);
        }

    }

    /**
     * Call this method to set the parameter values in the SQL statement.
     *
     * @param index Specifies which parameter is being set (starting with 1).
     * @param obj   The value of the object to be set.
     */
    public void setParameter(int index, Object obj) {
        checkIfClosed();
        try {
            statement.setObject(index, obj);
        }
        catch (SQLException e) {
            throw new XEPException(e);
        }
    }

    /**
     * Executes the SQL query.
     */
    public void execute() {

        checkIfClosed();

        this.currentId = null;
        // Execution holds the shared connection lock so other users of the same connection cannot
        // interleave with it.
        synchronized (this.event.persister.jdbcConnection) {
            try {
                this.resultSet = this.statement.executeQuery();
                // For remote events every ID is read up front, because getNext will issue further
                // calls on the same connection while reading each object.
                if (event instanceof RemoteEvent)
                    getAllIds();
            }
            catch (SQLException e) {
                throw new XEPException(e);
            }
        }
    }

    /**
     * Gets the next object, if any, from the result set and set the object data into the obj parameter.
     *
     * @return The next object found or null if there is none.
     */
    public synchronized E getNext(E obj) {
        checkIfClosed();

        if (this.resultSet == null)
            throw new XEPException("execute has not been called.");

        try {
            if (event instanceof RemoteEvent) {
                if (idCounter == ids.size())
                    return null;
                E toReturn = null;
                this.currentId = ids.get(idCounter);
                if (hasIdKeys)
                    toReturn = (E) event.readObject((String) this.currentId);
                else
                    toReturn = (E) event.readObject(((Long) this.currentId).longValue());
                idCounter++;
                return toReturn;
            } else {
                synchronized (resultSet) {
                    if (!this.resultSet.next())
                        return null;
                    if (this.hasIdKeys) {
                        this.currentId = this.resultSet.getString(1);
                        return (E) this.event.readObject((String) this.currentId);
                    } else {
                        this.currentId = this.resultSet.getLong(1);
                        return (E) this.event.readObject(((Long) this.currentId).longValue());
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new XEPException(e);
        }

    }

    /**
     * Works on the row last returned by getNext and throws if there is none.
     */
    public synchronized void updateCurrent(E obj) {
        checkIfClosed();

        if (this.currentId == null)
            throw new XEPException("No current object.");
        this.event.updateObject(this.currentId.toString(), obj);
    }

    public synchronized void deleteCurrent() {
        checkIfClosed();

        if (this.currentId == null)
            throw new XEPException("No current object.");
        this.event.deleteObject(this.currentId.toString());
    }

    public synchronized void close() {

        if (closed)
            return;
        try {
            // the result set only exists once execute has been called
            if (resultSet != null)
                resultSet.close();
            // The statement is null when the two-argument constructor was used, so closing such a
            // query throws NullPointerException.
            statement.close();
        }
        catch (SQLException e) {
            throw new XEPException(e);
        }
        // closed is set only after both closes succeed, so a failed close can be retried.
        closed = true;
    }

    /**
     * Reads until getNext returns null, so this also drains any iterator that shares the query.
     */
    public List<E> getAll() {
        checkIfClosed();
        List<E> lst = new ArrayList<E>();
        E curr = null;
        while ((curr = getNext(curr)) != null)
            lst.add(curr);
        return lst;
    }


    public final EventQueryIterator<E> getIterator() {
        return new EventQueryIterator<E>(this);
    }

    /**
     * The fetch level is stored on the shared Event, so it affects every query on that Event.
     */
    public final void setFetchLevel(int fetchLevel) {
        event.fetchLevel = fetchLevel;
    }

    public final int getFetchLevel() {
        return event.fetchLevel;
    }

    void checkIfClosed() {
        if (closed)
            throw new XEPException("Query is closed.");
    }


    /**
     * IDs are boxed to match the casts in getNext: String when the class has ID keys, otherwise
     * Long. The counter is reset so a repeated execute starts from the first ID.
     */
    private void getAllIds() throws SQLException {
        ids.clear();
        while (this.resultSet.next()) {
            if (this.hasIdKeys)
                ids.add(this.resultSet.getString(1));
            else
                ids.add(this.resultSet.getLong(1));
        }
        this.idCounter = 0;
    }
}
