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
	 * The whole list is replaced. Listeners get one removal event covering 0 through the new size
	 * rather than a per-row diff.
	 */
	public final void setItems( ArrayList newItems )
	{
		int newSize = newItems.size();
		items = newItems;
		fireIntervalRemoved( 0, newSize );
	}
	
	public final void addListDataListener(ListDataListener l)
	{
    	listeners.add( l );
	}
	public final void removeListDataListener(ListDataListener l){
		// listeners are kept for the lifetime of the model
	}
	
	/**
	 * Listeners are never removed, so anything registered stays referenced for the model's
	 * lifetime.
	 */
	public final void removeIndex( int index ){
		removeIndices( new int[]{ index } );
	}
	
	public final void insertElement( int index, Object obj )
	{
		items.add( index, obj );
		// The event always reports row 0, whatever index the element was inserted at.
		this.fireItemAdded( 0 );
	}
	
	public final void addElement( Object obj )
	{
		items.add( obj );
		int newRowPos = items.size()-1;
		this.fireItemAdded( newRowPos );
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
	 * their original items. An empty array throws on indices[0].
	 */
	public final void removeIndices( int[] indices )
	{
		// *** remove from bottom up ***
		// it prevents removal of elements when changing index locations
		for( int i=(indices.length-1);i!=-1;i-- ){
			items.remove( indices[i] );
		}
		int start = indices[0];
		// The event spans the first to the last index, even when the removed rows are not
		// contiguous.
		int end = indices[indices.length-1];

		this.fireIntervalRemoved( start, end );
	}
	
	public final Object getElementAt(int index)
	{
		return items.get(index);
	}
	
	public final int getSize(){
		return items.size();
	}
}
