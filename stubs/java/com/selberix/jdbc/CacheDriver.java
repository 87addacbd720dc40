package com.selberix.jdbc;
public class CacheDriver {}
