/*
 * Declares the accessors that callers use to get the category, issue, title, featured item and
 * account services. Callers depend on these interfaces and not on how the instances are created or
 * shared.
 */
package com.ralvavan.dp.kioskkit.service;

import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.featureditem.interfaces.FeaturedItemServiceInterface;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

public interface KioskKitServiceFactoryInterface {

    CategoryServiceInterface getCategoryService();

    IssueServiceInterface getIssueService();

    TitleServiceInterface getTitleService();

    FeaturedItemServiceInterface getFeaturedItemService();

    AccountServiceInterface getAccountService();
}
