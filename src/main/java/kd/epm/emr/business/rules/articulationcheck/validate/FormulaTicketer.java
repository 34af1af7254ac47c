/*
 * Keeps FTicket objects in a map by key and runs the check of the ticket for a given key. Callers
 * register tickets with addTicket, then call validate per value or iterate all entries.
 */
package kd.epm.emr.business.rules.articulationcheck.validate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FormulaTicketer<T> implements Serializable , Iterable<Map.Entry<String, FTicket<T>>> {
    private static final long serialVersionUID = 1L;
    public static final String CACHE_KEY = "FormulaTicketer";
    private Map<String, FTicket<T>> tickets;

    public FormulaTicketer(){
        tickets = new HashMap<>();
    }

    /**
     * The map key comes from the argument, not from ticket.getKey(); adding the same key twice
     * replaces the earlier ticket.
     */
    public void addTicket(String key, FTicket<T> ticket){
        this.tickets.put(key, ticket);
    }


    /**
     * Returns one of three results: null when the key has no ticket or the ticket has no
     * validator, "" when the check passes, or the thrown exception's message when it fails.
     */
    public String validate(String key, T value){
        FTicket<T> ticket = this.tickets.get(key);
        if (ticket != null && ticket.getValidate()!= null){
            try {
                ticket.getValidate().validate(value, ticket);
                return "";
            }catch (Exception e){
                return e.getMessage();
            }
        }else{
            return null;
        }
    }

    @Override
    public Iterator<Map.Entry<String, FTicket<T>>> iterator() {
        // Backed by a HashMap, so the order of the entries is not defined.
        return this.tickets.entrySet().iterator();
    }
}
