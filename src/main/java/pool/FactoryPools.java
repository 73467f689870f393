/*
 * Builds object pools that wrap a fixed-size pool. A factory supplies new instances when the pool
 * is empty, and a resetter runs on every release. Instances implementing Poolable have their
 * recycled flag set on release and cleared on acquire. The list pools hand out ArrayLists that are
 * cleared before they are returned to the pool.
 */
package pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import objectpool.FixedSizePool;
import objectpool.ObjectPool;

public abstract class FactoryPools {

    public interface Factory<T> {
        
        T create();
    }

    public interface Resetter<T> {
        void reset(T object);
    }
    private static final String TAG = "FactoryPools";
    /**
     * One raw-typed instance serves every element type; defaultResetter hands it out through an
     * unchecked cast.
     */
    private static final Resetter NO_OP_RESETTER = new Resetter() {
        @Override
        public void reset(Object object) {

        }
    };

    
    public interface Poolable {
        
        StateHolder getStateHolder();
    }
    private static final class FactoryPool<T> implements ObjectPool<T> {
        FactoryPool(ObjectPool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }
        private final ObjectPool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateHolder().setRecycled(true );
            }
            resetter.reset(instance);
            return pool.release(instance);
        }

        @Override
        public T acquire() {
            // A null from the wrapped pool means it is empty, so a fresh instance comes from the
            // factory. The result is therefore null only if the factory returns null.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }
            // Runs for reused and newly created instances alike, so every acquired Poolable reads
            // as not recycled.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateHolder().setRecycled(false );
            }
            return result;
        }
    }
    public static <T> ObjectPool<T> create(int size, Factory<T> factory) {
        return create(new FixedSizePool<T>(size), factory);
    }

    private static <T> ObjectPool<T> create(ObjectPool<T> pool, Factory<T> factory) {
        return wrap(pool, factory, FactoryPools.<T>defaultResetter());
    }

    private static <T> ObjectPool<T> wrap(ObjectPool<T> wrapped, Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<T>(wrapped, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> defaultResetter() {
        return NO_OP_RESETTER;
    }


    private static final int DEFAULT_POOL_SIZE = 20;

    public static <T extends List> ObjectPool<T> createList() {
        // Uses the default capacity of 20 pooled lists.
        return createListPool(DEFAULT_POOL_SIZE);
    }

    public static <T extends List> ObjectPool<T> createListPool(int size) {
        // Built with raw types, so whatever List subtype T names, each new element is created as
        // an ArrayList.
        return wrap(new FixedSizePool(size), new Factory<List>() {
            @Override
            public List create() {
                return new ArrayList();
            }
        }, new Resetter<List>() {
            @Override
            public void reset(List object) {
                // Empties the list on release so a later acquire gets an empty list.
                clearList(object);
            }
            public void clearList(List object) {
                object.clear();
            }
        });
    }
}
