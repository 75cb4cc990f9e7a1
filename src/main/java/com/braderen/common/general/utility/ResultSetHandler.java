/*
 * Base class for objects that handle database rows read from a ResultSet. Subclasses must supply
 * the row and record processing, emitting, labelling, keying and reset. Every other hook, covering
 * paired forward and reverse results, primer and SNP records, map collection, after-record and
 * after-rows steps, and close and finish, does nothing by default, so a subclass overrides only
 * the ones it uses. Each handler carries a WellPositioner context and an enabled flag.
 */
package com.braderen.common.general.utility;

import com.braderen.common.primer.data.PrimerRecord;
import com.braderen.common.snp.data.SnpRecord;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public 
        abstract class ResultSetHandler 
    {

    public abstract void processRows( List list );
    public abstract void processRecord( ResultSet rs );
    public abstract void readRecord( ResultSet rs );
    public abstract void emitRows( List list );
    public abstract String getLabel();
    public abstract String getKey();
    public abstract void reset();
    /**
     * Null until setContext is called.
     */
    protected WellPositioner context;
    /**
     * Off by default, so a handler stays disabled until setEnabled(true) is called.
     */
    protected boolean enabled = false;
    
    public void setContext( WellPositioner positioner )
    {
        context = positioner;
    }
    
    /**
     * Empty by default, like the hooks below, so overriding it is optional.
     */
    public void prepare( ResultSet rs)
    {
        
    }
    
    public void processPair( ResultSet forward, ResultSet reverse)
    {
        
    }
    public void processRecordWithRows( ResultSet rs, List targets)
    {
        
    }
    public void afterRecord( ResultSet rs )
    {
        
    }
    public void afterRows( List targets)
    {
        
    }
    public void onClose( ResultSet rs)
    {
        
    }
    public void onFinish(ResultSet rs)
    {
        
    }

    public void setEnabled( boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void processPrimerRecord( ResultSet rs, PrimerRecord primer, List targets, int index, SnpRecord snp)
    {
        
    }
    public void processPrimerPair( ResultSet forward, ResultSet reverse, List targets, PrimerRecord primer, SnpRecord snp)
    {
        
    }
    public void processSnpRecord( ResultSet rs, SnpRecord snp, List targets, String name)
    {
        
    }
    public void processRecordIntoMap( ResultSet rs, Map map, ArrayList targets)
    {
        
    }
    public void processRowsInto( List rows, ArrayList targets)
    {
        
    }
    public void collectRecord( ResultSet rs, ArrayList targets)
    {
        
    }

    /**
     * Not assigned anywhere in this class.
     */
    protected com.braderen.common.general.data.CancelToken
            dataSet;

    }
