package com.ralvavan.dp.kioskkit.service.issue.interfaces;

/**
 * Nothing calls a member of this service yet.
 */
public interface IssueServiceInterface {
}
