package com.ralvavan.dp.kioskkit.service.featureditem.interfaces;

/**
 * Nothing calls a member of this service yet.
 */
public interface FeaturedItemServiceInterface {
}
