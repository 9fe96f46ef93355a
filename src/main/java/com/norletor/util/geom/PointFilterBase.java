/*
 * Gives point-sink filters a shared point list that subclasses can fill, clear empties and
 * getPoints exposes.
 */
package com.norletor.util.geom;

import java.util.ArrayList;

public abstract class PointFilterBase implements PointSinkIntf
{
//---------------------------
//          Members
//---------------------------
    protected ArrayList<Object> m_ptList = new ArrayList<Object>();

//---------------------------
//      Operations
//---------------------------

    public void clear()
    {
        m_ptList.clear();
    }

    public ArrayList<Object> getPoints()
    {
        // Returns the live list, so a later clear also empties it for the caller.
        return m_ptList;
    }

}
