package dk.cyvatec.JavaTunes;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

final class ItemListModel implements ListModel
{
	ArrayList items = new ArrayList();
	ArrayList listeners = new ArrayList();
	
	/**
	 * The whole list is replaced. Listeners are told all old rows were removed and all new rows
	 * added, rather than a per-row diff.
	 */
	public final void setItems( ArrayList newItems )
	{
		int oldSize = items.size();
		int newSize = newItems.size();
		items = newItems;
		if( oldSize > 0 ) fireIntervalRemoved( 0, oldSize-1 );
		if( newSize > 0 ) fireIntervalAdded( 0, newSize-1 );
	}
	
	public final void addListDataListener(ListDataListener l)
	{
    	listeners.add( l );
	}
	public final void removeListDataListener(ListDataListener l){
		// listeners are kept for the lifetime of the model
	}
	
	public final void removeIndex( int index ){
		removeIndices( new int[]{ index } );
	}
	
	public final void insertElement( int index, Object obj )
	{
		items.add( index, obj );
		this.fireItemAdded( index );
	}
	
	public final void addElement( Object obj )
	{
		items.add( obj );
		this.fireItemAdded( items.size()-1 );
	}
	
	private void fireItemAdded( int row )
	{
		fireIntervalAdded( row, row );
	}
	
	public final void fireIntervalAdded(int start, int end)
	{
		for( int i=0;i<listeners.size();i++)
		{
			ListDataListener l = (ListDataListener)listeners.get(i);
			l.intervalAdded(new ListDataEvent(this,ListDataEvent.INTERVAL_ADDED,start,end) );
		}
    }
	
	
	private void fireIntervalRemoved(int start, int end)
	{
		for( int i=0;i<listeners.size();i++)
		{
			ListDataListener l = (ListDataListener)listeners.get(i);
			l.intervalRemoved(new ListDataEvent(this,ListDataEvent.INTERVAL_REMOVED,start,end) );
		}
    }
	
	/**
	 * Indices must be sorted ascending. Removing from the end keeps lower indices pointing at
	 * their original items.
	 */
	public final void removeIndices( int[] indices )
	{
		// *** remove from bottom up ***
		// it prevents removal of elements when changing index locations
		for( int i=(indices.length-1);i!=-1;i-- ){
			items.remove( indices[i] );
			// One event per row, so rows that are not adjacent are reported as they are.
			this.fireIntervalRemoved( indices[i], indices[i] );
		}
	}
	
	public final Object getElementAt(int index)
	{
		return items.get(index);
	}
	
	public final int getSize(){
		return items.size();
	}
}
