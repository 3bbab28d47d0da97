/*
 * Writes orders and favourite addresses through DatabaseAdapter and checks what its queries
 * return. One test stores one order per OrderState and checks how the active and completed queries
 * split them, in insertion order. The other stores a single favourite and looks it up with
 * addresses that differ in URI and street number.
 */
package com.drararix.taxi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drararix.taxi.model.Address;
import com.drararix.taxi.model.FavouriteAddress;
import com.drararix.taxi.model.Order;
import com.drararix.taxi.model.OrderState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The split of stored orders into active and completed, and the lookup of an address's favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

    /**
     * JUnit builds a new instance for each test, so each test opens its own adapter.
     */
    private final DatabaseAdapter databaseAdapter = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();

    /**
     * Street, postal code and municipality code are fixed, so addresses built here differ only in
     * URI and street number.
     */
    private static Address address(String uri, String streetNo) {
        Address address = new Address();
        address.setStreet("Storgata");
        address.setStreetNo(streetNo);
        address.setPostalCode("2000");
        address.setMunicipalityCode("3030");
        address.setUri(uri);
        return address;
    }

    private static List<OrderState> states(List<Order> orders) {
        List<OrderState> states = new ArrayList<OrderState>();
        for (Order order : orders) {
            states.add(order.getOrderState());
        }
        return states;
    }

    @Test
    public void completedAndDeletedOrdersAreCompletedAndAllOthersActiveEachWithItsName() {
        // One order per state, stored in the enum's declared order, which the expected lists below
        // follow.
        for (OrderState state : OrderState.values()) {
            Order order = new Order();
            order.setAddress(address("u", "1"));
            order.setOrderState(state);
            order.setName("Kari Nordmann");
            databaseAdapter.addOrder(order);
        }
        assertEquals(List.of(OrderState.COMPLETED, OrderState.DELETED), states(databaseAdapter.getCompletedOrders()));
        assertEquals(List.of(OrderState.UNKNOWN, OrderState.CREATED, OrderState.SUBMITTED, OrderState.ACTIVE,
                OrderState.IN_PROGRESS, OrderState.REJECTED), states(databaseAdapter.getActiveOrders()));
        assertEquals("Kari Nordmann", databaseAdapter.getActiveOrders().get(0).getName());
    }

    @Test
    public void aFavouriteIsFoundByUriElseByItsFieldsWithMissingOnesMatchingMissing() {
        // The favourite has URI u1 and no street number. u1 with number 5 still finds it by URI,
        // and u2 with no number finds it by fields. u2 with number 5 matches neither. A null URI
        // falls back to the fields and matches.
        FavouriteAddress favourite = databaseAdapter.addFavouriteAddress(new FavouriteAddress(address("u1", null)));
        assertEquals(favourite.getId(), databaseAdapter.getFavouriteAddress(address("u1", "5")).getId());
        assertEquals(favourite.getId(), databaseAdapter.getFavouriteAddress(address("u2", null)).getId());
        assertNull(databaseAdapter.getFavouriteAddress(address("u2", "5")));
        assertEquals(favourite.getId(), databaseAdapter.getFavouriteAddress(address(null, null)).getId());
    }
}
