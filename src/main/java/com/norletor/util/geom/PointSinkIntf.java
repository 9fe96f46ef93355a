package com.norletor.util.geom;

import java.util.ArrayList;

/**
 * A sequence is one startPoint, any number of addPoint calls, then endPoint, each in int or float
 * form. getPoints matters only for sinks that act as filters.
 */
public interface PointSinkIntf
{
//---------------------------
// Point acceptance/filtration interface
//---------------------------

    // Starts point sequence.
    void startPoint(int x, int y);

    // Starts point sequence.
    void startPoint(float x, float y);

    // Adds a point to the sequence.
    void addPoint(int x, int y);

    // Adds a point to the sequence.
    void addPoint(float x, float y);

    // Ends a point sequence.
    void endPoint(int x, int y);

    // Ends a point sequence.
    void endPoint(float x, float y);

//---------------------------
// Data access/clearing interface
//---------------------------

    // Clears out the sink's data.
    void clear();

    // Returns the accepted points if this sink acts as a filter.
    ArrayList<Object> getPoints();
}
