/*
 * Hands out the kit's five services and builds each one lazily. A getter creates its
 * implementation on the first call, using the context given at construction, and returns that same
 * instance afterwards. The fields start null and only their getters set them, so no service is
 * built until it is asked for.
 */
package com.ralvavan.dp.kioskkit.service;

import android.content.Context;

import com.ralvavan.dp.kioskkit.service.account.AccountServiceImpl;
import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.CategoryServiceImpl;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.featureditem.FeaturedItemServiceImpl;
import com.ralvavan.dp.kioskkit.service.featureditem.interfaces.FeaturedItemServiceInterface;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.TitleServiceImpl;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;

public class KioskKitServiceFactoryImpl implements KioskKitServiceFactoryInterface {

    /**
     * Kept for the factory's lifetime and passed to every service it builds. The constructor
     * stores it without checks, so a null here reaches each service's constructor.
     */
    private Context _context;

    private CategoryServiceInterface _categoryService;
    private IssueServiceInterface _issueService;
    private TitleServiceInterface _titleService;
    private FeaturedItemServiceInterface _featuredItemService;
    private AccountServiceInterface _accountServiceInterface;

    public KioskKitServiceFactoryImpl(Context context) {
        _context = context;
    }

    @Override
    public CategoryServiceInterface getCategoryService() {
        // This null check gives lazy creation: the first call builds the service and later calls
        // return the stored one, so all callers of one factory share one category service.
        if (_categoryService == null) {
            _categoryService = new CategoryServiceImpl(_context);
        }
        return _categoryService;
    }

    @Override
    public IssueServiceInterface getIssueService() {
        if (_issueService == null) {
            _issueService = new IssueServiceImpl(_context);
        }
        return _issueService;
    }

    @Override
    public TitleServiceInterface getTitleService() {
        if (_titleService == null) {
            _titleService = new TitleServiceImpl(_context);
        }
        return _titleService;
    }

    @Override
    public FeaturedItemServiceInterface getFeaturedItemService() {
        if (_featuredItemService == null) {
            _featuredItemService = new FeaturedItemServiceImpl(_context);
        }
        return _featuredItemService;
    }

    @Override
    public AccountServiceInterface getAccountService() {
        // Follows the same build-once rule as the other getters.
        if (_accountServiceInterface == null){
            _accountServiceInterface = new AccountServiceImpl(_context);
        }
        return _accountServiceInterface;
    }
}
