package com.dallezo.loadsheddingnotifier.add_edit_area;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One area the search found, handed to AddAreaActivity as the "search_area" extra. An Eskom
 * supplied suburb has its Eskom suburb id in scheduleId and no block; a suburb of a municipality's
 * list has scheduleId -1 and its block (zone) number in block.
 */
public class SearchArea implements Serializable {
    public String region = "";
    public String municipality = "";
    public String suburb = "";
    public int scheduleId = -1;
    public int block = -1;
    public List<Integer> blocks = new ArrayList<>();
}
