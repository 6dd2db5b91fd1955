/*
 * Holds program lists keyed by an int channel key in a SparseArray, whose keys need not be
 * contiguous.
 */
package tv.dalbenia.android.model;

import android.util.SparseArray;

import java.util.ArrayList;

import tv.dalbenia.android.api.model.MovieEntity;

public class ChannelsPrograms {
	
	SparseArray<ArrayList<MovieEntity>> table = new SparseArray<ArrayList<MovieEntity>>();
	
	public ChannelsPrograms() {
	
	}
	
	public SparseArray<ArrayList<MovieEntity>> getProgramTable(){
		return table;
	}
	
	public ArrayList<MovieEntity> getRow(int row){
		ArrayList<MovieEntity> tmp = null;
		try{
			// SparseArray.get returns null for an absent key, so callers get null both for missing
			// and cleared rows.
			tmp = table.get(row);
		}catch(IndexOutOfBoundsException e){
			
		}
		return tmp;
	}
	
	public void addRow(int channel, ArrayList<MovieEntity> mArray){
		table.put(channel, mArray);
	}
	
	public int getLenght(){
		return table != null ? table.size() : 0;
	}
	
	public void clearRow(int channel){
		// Keeps the key mapped to null, so getCount and getLenght still count it.
		table.put(channel, null);
	}
	
	public int getCount(){
		return table.size();
	}
	
	public void clearAlll(){
		table.clear();
	}
}
