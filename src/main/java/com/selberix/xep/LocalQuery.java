package com.selberix.xep;

import com.selberix.globals.NodeReference;
import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.globals.internal.isc.Query;
import com.selberix.xep.internal.FieldInfo;
import com.selberix.xep.internal.TypeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * This object represents a query object. First, it must be created use the query method from the Event object. Then, the setParameter method is used to set all the parameters if the query is prepared. The execute method is called to execute the query. The getNext method returns objects found, if any. The object found is then modified. If the updateCurrent method is called, the current object is changed. The deleteCurrent method
 * is used to delete the current object. Lastly, if any iterations are done, the iterator method is used.
 * The "E" is the type of object persisted.
 */
public class LocalQuery<E> extends EventQuery<E> {
    private List<Object> parameters;
    private Query query;

    /**
     * The type info is set on the node before createQuery, so the query can decode fields.
     */
    LocalQuery(String query, Event event, NodeReference node, Class clazz, FieldInfo[] fields) {
        super(query, event);
        this.parameters = new ArrayList<Object>();

        NodeReferenceJNIInternal internalNode = (NodeReferenceJNIInternal) node;
        internalNode.setTypeInfo(TypeMap.getTypeInfo(fields, clazz));

        this.query = internalNode.createQuery();
    }
    /**
     * Call this method to set the parameter values in the SQL statement.
     *
     * @param index     Specifies which parameter is being set (starting with 1).
     * @param object The value of the object to be set.
     */

    public final synchronized void setParameter(int index, Object object) {
        checkIfClosed();
        // Indexes are 1-based. Setting a higher index pads the gaps with null, and execute rejects
        // those nulls as unbound. For example, setting index 3 on an empty list gives [null, null,
        // x].
        if (index <= 0)
            throw new XEPException("Invalid index value.");

        if (index <= parameters.size()) {
            parameters.set(index - 1, object);
        } else if (index == parameters.size() + 1) {
            parameters.add(object);
        } else {
            for (int i = parameters.size(); i < index - 1; i++)
                parameters.add(null);
            parameters.add(object);
        }
    }

    /**
     * Executes the SQL query.
     */

    public final synchronized void execute() {
        checkIfClosed();

        StringBuilder sql = new StringBuilder();
        int pos = 0;
        // Each ? is replaced inline by its text. For example, with parameters 5 and "O'Hara", "a=?
        // and b=?" becomes "a=5 and b='O''Hara'". Any ? left over after the last parameter stays
        // in the text.
        for (int i = 0; i < parameters.size(); i++) {
            int mark = sqlText.indexOf('?', pos);
            if (mark < 0)
                throw new XEPException("Too many parameters specified.");
            Object param = parameters.get(i);
            if (param == null)
                throw new XEPException("Parameter " + (i + 1) + " not bound.");
            String paramText = param.toString();
            //Wrap non-numeric values in quotes, doubling embedded quotes
            if (!(param instanceof Number) && !(param instanceof Boolean))
                paramText = "'" + paramText.replace("'", "''") + "'";
            sql.append(sqlText, pos, mark).append(paramText);
            pos = mark + 1;
        }
        sql.append(sqlText.substring(pos));
        query.prepare(sql.toString());
        
        // a delete query is executed immediately
        if (query.isDelete()){
        	query.execute();
        }	
    }

    /**
     * Returns the name of the index used by the query.
     */

    public final String getIndexNameUsed() {
        String index = null;
        // query is created in the constructor, so it is never null here and the exception is never
        // reached.
        if (this.query != null)
            index = this.query.getIndexNameUsed();
        else
            throw new XEPException("Must call execute() before calling getIndexNameUsed()");
        return index;
    }

    /**
     * Gets the next object, if any, from the result set and set the object data into the obj parameter.
     *
     * @return The next object found or null if there is none.
     */
    public final synchronized E getNext(E object) {
        checkIfClosed();

        // The query's nextId is passed straight to readObject; the value that nextId returns at
        // the end of the results decides whether this gives null.
        return (E) event.readObject(query.nextId());
    }

    public final synchronized void updateCurrent(E object) {
        checkIfClosed();

        long oid = query.currentId();
        // A currentId of 0 means no current row.
        if (oid == 0)
            throw new XEPException("No current object.");
        event.updateObject(oid, object);
    }

    public final synchronized void deleteCurrent() {
        checkIfClosed();

        long oid = query.currentId();
        if (oid == 0)
            throw new XEPException("No current object.");
        event.deleteObject(oid);
    }

    public synchronized void close() {
    	if (closed)
    		return;
        query.close();
        closed = true;
    }
}
